package uk.co.beldanor.lib.activities.promos.api.model;

/**
 * Kind of discount. The server sends the ordinal as discount.type, so the order must not change.
 */
public enum DiscountType {
    UNIT_OFF,
    AMOUNT_OFF,
    PERCENT_OFF
}
