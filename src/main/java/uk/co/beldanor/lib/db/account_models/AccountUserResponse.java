package uk.co.beldanor.lib.db.account_models;

/**
 * Reply of private/mobileapp/accountuser. success "0" means the login was refused.
 */
public class AccountUserResponse {
    public String success;
    public AccountUser accountUser;
}
