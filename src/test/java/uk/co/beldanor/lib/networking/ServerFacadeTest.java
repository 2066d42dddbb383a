/*
 * Sends requests to the test server through the app's two client paths. ServerFacade's JSON calls
 * cover registration and confirmation, and the Retrofit API covers business accounts and their
 * users. The server is started before each test. TestServer.codeFor reads the code issued for a
 * number, so the test can confirm with it and then see that it has been consumed.
 */
package uk.co.beldanor.lib.networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import retrofit2.Response;

import uk.co.beldanor.lib.TestServer;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountResponse;
import uk.co.beldanor.lib.db.account_models.AccountUserResponse;
import uk.co.beldanor.lib.networking.accounts.ICabbiAPI;

/** Both ways the app reaches the dispatch server, ServerFacade and Retrofit, get the stand-in's answers. */
@RunWith(RobolectricTestRunner.class)
public class ServerFacadeTest {

    /**
     * A single device uuid used by every request in both tests.
     */
    private static final String UUID = "server-facade-test-uuid";

    @Before
    public void startServer() {
        // Runs before each test, so the server is up before any request.
        TestServer.get();
    }

    @Test
    public void registerThenConfirmWithTheIssuedCode() throws Exception {
        String telephone = "07700900461";
        HashMap<String, String> register = new HashMap<>();
        register.put("name", "Jane Doe");
        register.put("telephone", telephone);
        register.put("os", "0");
        register.put("taxiCompanyId", "1");
        register.put("uuid", UUID);
        JSONObject registered = ServerFacade.requestJson("private/mobileapp/register", register);
        // The whole reply becomes the failure message, so a rejected registration shows what the
        // server answered.
        assertTrue(registered.toString(), APIURL.isResponseSuccessful(registered));

        String code = TestServer.codeFor(telephone);
        assertNotNull(code);
        HashMap<String, String> confirm = new HashMap<>();
        confirm.put("telephone", telephone);
        confirm.put("uuid", UUID);
        // A code certain to be wrong: 1111 when the issued code is 0000, and 0000 otherwise.
        confirm.put("registrationCode", "0000".equals(code) ? "1111" : "0000");
        // The wrong code fails without using up the issued one, as the next confirm shows.
        assertFalse(APIURL.isResponseSuccessful(ServerFacade.requestJson("private/mobileapp/registercodev1", confirm)));

        confirm.put("registrationCode", code);
        JSONObject confirmed = ServerFacade.requestJson("private/mobileapp/registercodev1", confirm);
        assertTrue(confirmed.toString(), APIURL.isResponseSuccessful(confirmed));
        // A newly registered user has no saved addresses.
        assertEquals(0, confirmed.getJSONArray("registerAddresses").length());
        // A successful confirm consumes the code, so none is left for this number.
        assertNull(TestServer.codeFor(telephone));
    }

    @Test
    public void businessAccountAndUserThroughRetrofit() throws Exception {
        ICabbiAPI api = RetrofitHandler.setupAPI();
        // execute() runs the call synchronously on the test thread.
        Response<AccountResponse> found = api.loadAccount("acme", UUID, "1").execute();
        assertEquals(200, found.code());
        // success is a string, "1" on success and "0" on failure, as the unknown account below
        // shows.
        assertEquals("1", found.body().success);
        Account account = found.body().account;
        assertEquals("Acme Logistics Ltd", account.name);
        assertEquals("7", account.users.get(0).user_id);
        assertEquals("select", account.account_fields.get(1).type);
        assertEquals("Sales", account.account_fields.get(1).values.get(0).getVal());
        assertEquals("0", api.loadAccount("nobody", UUID, "1").execute().body().success);

        // Logs in with the account id from the lookup and user id 7; the same call with a wrong
        // password returns "0".
        AccountUserResponse login = api.authenticateAccountUser(account.id, UUID, "1", "7", "jane123").execute().body();
        assertEquals("1", login.success);
        assertEquals("Jane Smith", login.accountUser.name);
        assertEquals("0", api.authenticateAccountUser(account.id, UUID, "1", "7", "wrong").execute().body().success);
    }
}
