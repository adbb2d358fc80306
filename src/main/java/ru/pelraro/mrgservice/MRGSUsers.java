/*
 * Keeps the current user id in one lazily created shared instance. The id is volatile, so a value
 * set on one thread is seen by background work, and an id that was never set comes back as an
 * empty Optional.
 */
package ru.pelraro.mrgservice;

import ru.pelraro.mrgservice.utils.optional.Optional;

/**
 * The game's current user; payments need one.
 */
public class MRGSUsers {
    private static MRGSUsers self;

    private volatile String currentUserId;

    public static synchronized MRGSUsers instance() {
        if (self == null) {
            self = new MRGSUsers();
        }

        return self;
    }

    public void setCurrentUserId(String userId) {
        currentUserId = userId;
    }

    public Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(currentUserId);
    }
}
