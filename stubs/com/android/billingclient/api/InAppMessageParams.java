// Stand-in for the Play Billing library (the real one needs the Play Store app): see StoreStandIn.
package com.android.billingclient.api;

import java.util.HashSet;
import java.util.Set;

/**
 * Builds an immutable copy of the added category ids; adding one twice keeps one.
 */
public final class InAppMessageParams {
    private final Set<Integer> categoriesToShow;

    private InAppMessageParams(Set<Integer> categoriesToShow) {
        this.categoriesToShow = categoriesToShow;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public @interface InAppMessageCategoryId {
        int TRANSACTIONAL = 2;
    }

    public static final class Builder {
        private final Set<Integer> categoriesToShow = new HashSet<>();

        public Builder addInAppMessageCategoryToShow(int inAppMessageCategoryId) {
            categoriesToShow.add(inAppMessageCategoryId);
            return this;
        }

        public InAppMessageParams build() {
            return new InAppMessageParams(Set.copyOf(categoriesToShow));
        }
    }
}
