package uk.co.beldanor.lib.db.account_models;

/**
 * Reply of private/mobileapp/account. success "0" means no such account.
 */
public class AccountResponse {
    public String success;
    public Account account;
}
