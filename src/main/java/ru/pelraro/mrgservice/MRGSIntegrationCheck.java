/*
 * Holds one eagerly created shared instance with three flags that turn true when the game loads,
 * buys or restores products. Nothing here resets them, and volatile makes a flag set on one thread
 * visible on others.
 */
package ru.pelraro.mrgservice;

/**
 * Records which billing calls the game has made.
 */
public class MRGSIntegrationCheck {
    private static final MRGSIntegrationCheck self = new MRGSIntegrationCheck();

    private volatile boolean bankLoadProductsCalled;
    private volatile boolean bankBuyProductCalled;
    private volatile boolean bankRestoreProductsCalled;

    public static MRGSIntegrationCheck getInstance() {
        return self;
    }

    public void setBankLoadProductsCalled() {
        bankLoadProductsCalled = true;
    }

    public void setBankBuyProductCalled() {
        bankBuyProductCalled = true;
    }

    public void setBankRestoreProductsCalled() {
        bankRestoreProductsCalled = true;
    }
}
