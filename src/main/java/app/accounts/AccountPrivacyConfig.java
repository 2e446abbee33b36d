/*
 * Implements LeakService against the connect/overflow endpoint. Every call first resolves an app
 * id and a PDI object, stopping with -110 or -101 when either is missing. It then sends one
 * request and turns the HTTP status, JSON body and "status" field into an int code. Listing parses
 * the "inventory" array into Account objects and overlays the "summary" leaks onto them. The
 * overflow check overlays a fresh summary onto accounts the caller already holds, and
 * applyLeakSummary is the step both share.
 */
package app.accounts;

import android.text.TextUtils;

import app.accountprivacy.PrivacyModelsKt;
import app.connect.PdiBuilder;
import app.network.HttpClient;
import app.network.HttpResponse;
import app.periodic.PeriodicCheckSettings;
import app.storage.BdUtils;

import com.lantavia.epaassdk.core.EvroVioProvider;
import com.lantavia.epaassdk.privacy.Account;
import com.lantavia.epaassdk.privacy.Leak;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountPrivacyConfig implements LeakService {

  /**
   * Builds one Account per inventory entry that has a non-empty email and a state of "validated"
   * or "pending"; the boolean passed to createAccount is true only for "validated". Entries that
   * are not objects, lack a field or carry another state are skipped, and a null array gives an
   * empty list. Each account starts with its own empty leak list for applyLeakSummary to fill.
   */
  private List<Account> parseAccounts(JSONArray inventory) {
    List<Account> result = new LinkedList<>();

    if (inventory != null) {
      for (int i = 0; i < inventory.length(); i++) {
        JSONObject accInfo = null;
        String email = null;
        String state = null;

        try {
          accInfo = inventory.getJSONObject(i);

          if (accInfo != null) {
            email = accInfo.getString("email");
            state = accInfo.getString("state");
          }
        } catch (JSONException e) {
        }

        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(state)) {
          final ArrayList<Leak> leaks = new ArrayList<>();
          Account acc = null;
          if (TextUtils.equals(state, "validated")) {
            acc = PrivacyModelsKt.createAccount(null, email, true, leaks, true);
          } else if (TextUtils.equals(state, "pending")) {
            acc = PrivacyModelsKt.createAccount(null, email, false, leaks, true);
          }

          if (acc != null) {
            result.add(acc);
          }
        }
      }
    }

    return result;
  }

  /**
   * Returns whatever the provider reports, null included; each network method checks for null and
   * returns -110 before building a request.
   */
  private String getAppId() {
    String appId;
    if (EvroVioProvider.INSTANCE.getAppId() != null) {
      appId = EvroVioProvider.INSTANCE.getAppId();
    } else {
      appId = null;
    }

    return appId;
  }

  /**
   * Sends the "check" action. Status 0 means a summary came back: it is applied to the given
   * accounts, and the code is 161 when some leak list changed, else 162 (also when "summary" is
   * missing). Status 1 yields a RetryAfter with the "time" value (0 if absent) and code 1. A
   * non-200 reply returns the HTTP status itself; any other status or a null response gives -101.
   */
  private Result<RetryAfter> fetchOverflowStatus(List<Account> accounts) {
    final HttpClient client = new HttpClient();
    String appId = getAppId();

    if (appId == null) {
      return new Result<>(null, -110);
    }

    JSONObject pdi = PdiBuilder.getSpecificPdi(appId);

    if (pdi == null) {
      return new Result<>(null, -101);
    }

    HttpResponse responseData = client.request("connect/overflow", "check", null, pdi);

    if (responseData != null) {
      int statusCode = responseData.statusCode();
      if (statusCode != 200) {
        return new Result<>(null, statusCode);
      }

      JSONObject response = responseData.jsonBody();
      if (response == null) {
        return new Result<>(null, responseData.errorCode());
      }

      // MIN_VALUE marks a missing or non-integer status, so it matches neither branch below and
      // ends at -101.
      int status = Integer.MIN_VALUE;

      try {
        status = response.getInt("status");
      } catch (JSONException e) {
        BdUtils.logError("RemoteDataSource", e.getMessage());
      }

      if (status == 0) {
        JSONArray summary = null;

        try {
          summary = response.getJSONArray("summary");
        } catch (JSONException e) {
          BdUtils.logError("RemoteDataSource", e.getMessage());
        }


        int code = applyLeakSummary(summary, accounts);

        // no leak list changed
        if (code == 0) {
          code = 162;
        }

        return new Result<>(null, code);
      }

      if (status == 1) {
        int time = response.optInt("time");

        return new Result<>(new RetryAfter(time), 1);
      }
    }

    return new Result<>(null, -101);
  }

  /**
   * Sends the "list" action. Positive inventory and scan limits are stored in
   * PeriodicCheckSettings; zero, negative or missing limits leave the stored values untouched. The
   * code is 0 whenever a 200 reply has a JSON body, even if the arrays are absent.
   */
  private Result<List<Account>> fetchAccounts() {
    final HttpClient client = new HttpClient();
    String appId = getAppId();

    if (appId == null) {
      return new Result<>(null, -110);
    }

    JSONObject pdi = PdiBuilder.getSpecificPdi(appId);

    if (pdi == null) {
      return new Result<>(null, -101);
    }

    HttpResponse responseData = client.request("connect/overflow", "list", null, pdi);

    if (responseData != null) {
      int statusCode = responseData.statusCode();
      if (statusCode != 200) {
        return new Result<>(null, statusCode);
      }

      JSONObject response = responseData.jsonBody();

      if (response == null) {
        return new Result<>(null, responseData.errorCode());
      }

      int inventoryLimit = -1;
      int scanLimit = -1;

      // retrieve account inventory limit
      try {
        inventoryLimit = response.getInt("inventory_limit");

        if (inventoryLimit > 0) {
          PeriodicCheckSettings.setInventoryLimit(inventoryLimit);
        }
      } catch (JSONException e) {
        BdUtils.logError("RemoteDataSource", e.getMessage());
      }

      // retrieve compromised account scan limit
      try {
        scanLimit = response.getInt("scan_limit");

        if (scanLimit > 0) {
          PeriodicCheckSettings.setScanLimit(scanLimit);
        }
      } catch (JSONException e) {
        BdUtils.logError("RemoteDataSource", e.getMessage());
      }


      JSONArray inventory = null;
      JSONArray summary = null;

      // Both arrays are read in one try: if "inventory" is missing, "summary" is never read and
      // the result is an empty list; if only "summary" is missing, the accounts come back with no
      // leaks.
      try {
        inventory = response.getJSONArray("inventory");
        summary = response.getJSONArray("summary");
      } catch (JSONException e) {
        BdUtils.logError("RemoteDataSource", e.getMessage());
      }

      List<Account> listResult = parseAccounts(inventory);

      applyLeakSummary(summary, listResult);

      Result<List<Account>> result = new Result<>(listResult, 0);
      return result;
    }

    return new Result<>(null, -101);
  }

  /**
   * Shared by add, remove, validate and resend_validation; email and code are sent only when
   * non-null. Returns 0 only when the body's status is 0, the HTTP status on a non-200 reply, the
   * error code for a null body, and -101 otherwise.
   */
  private int postAccountAction(final String action, final String email, final String code) {
    final HttpClient client = new HttpClient();
    JSONObject data = new JSONObject();
    String appId = getAppId();

    if (appId == null) {
      return -110;
    }

    JSONObject pdi = PdiBuilder.getSpecificPdi(appId);

    if (pdi == null) {
      return -101;
    }

    try {
      if (email != null) {
        data.put("email", email);
      }

      if (code != null) {
        data.put("code", code);
      }
    } catch (JSONException e) {
      BdUtils.logError("RemoteDataSource", e.getMessage());
    }

    HttpResponse responseData = client.request("connect/overflow", action, data, pdi);

    if (responseData != null) {
      int statusCode = responseData.statusCode();
      if (statusCode != 200) {
        return statusCode;
      }

      JSONObject response = responseData.jsonBody();

      if (response == null) {
        return responseData.errorCode();
      }

      int status = response.optInt("status", -1);

      if (status == 0) {
        return 0;
      }
    }

    return -101;
  }

  /**
   * Returns the first account with a matching email; Integer.MIN_VALUE is the not-found value,
   * since it can never be a valid index.
   */
  private int indexOfAccount(List<Account> accounts, String email) {
    for (int i = 0; i < accounts.size(); i++) {
      if (TextUtils.equals(accounts.get(i).getEmail(), email)) {
        return i;
      }
    }

    return Integer.MIN_VALUE;
  }

  /**
   * Relies on Leak.equals to drop duplicate summary entries for the same email.
   */
  private boolean containsLeak(List<Leak> leaks, Leak leak) {
    for (Leak toCheck : leaks) {
      if (toCheck.equals(leak)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public Result<RetryAfter> checkOverflow(List<Account> accounts) {
    return fetchOverflowStatus(accounts);
  }

  /**
   * Sends the leak's name, timestamp and email with the "discard" action; a null name or a JSON
   * error returns 163 before any request. "undo_solved_leak" is added only when markAsSolved is
   * false. The reply is read as in postAccountAction: 0 on status 0, the HTTP status on non-200,
   * -101 otherwise.
   */
  @Override
  public Result<Void> discardLeak(final Leak toDiscard, boolean markAsSolved) {
    final HttpClient client = new HttpClient();
    JSONObject data = new JSONObject();
    String appId = getAppId();

    if (appId == null) {
      return new Result<>(null, -110);
    }

    JSONObject pdi = PdiBuilder.getSpecificPdi(appId);

    if (pdi == null) {
      return new Result<>(null, -101);
    }

    try {
      final String leakName = toDiscard.getName();

      if (leakName == null) {
        return new Result<>(null, 163);
      }

      data.put("leak", toDiscard.getName());
      data.put("date", toDiscard.getTimestamp());
      data.put("email", toDiscard.getEmail());
      if (!markAsSolved) {
        data.put("undo_solved_leak", 1);
      }
    } catch (JSONException e) {
      BdUtils.logError("RemoteDataSource", e.getMessage());

      return new Result<>(null, 163);
    }

    HttpResponse responseData = client.request("connect/overflow", "discard", data, pdi);

    if (responseData != null) {
      int statusCode = responseData.statusCode();
      if (statusCode != 200) {
        return new Result<>(null, statusCode);
      }

      JSONObject response = responseData.jsonBody();

      if (response == null) {
        return new Result<>(null, responseData.errorCode());
      }

      int status = response.optInt("status", -1);

      if (status == 0) {
        return new Result<>(null, 0);
      }
    }

    return new Result<>(null, -101);
  }

  @Override
  public Result<Void> removeAccount(String email) {
    final int code = postAccountAction("remove", email, null);

    return new Result<>(null, code);
  }

  @Override
  public Result<Void> validateAccount(String email, String code) {
    final int action_code = postAccountAction("validate", email, code);

    return new Result<>(null, action_code);
  }

  @Override
  public Result<List<Account>> listAccounts() {
    return fetchAccounts();
  }

  @Override
  public Result<Void> addAccount(String email) {
    final int code = postAccountAction("add", email, null);
    return new Result<>(null, code);
  }

  @Override
  public Result<Void> resendValidation(String email) {
    final int code = postAccountAction("resend_validation", email, null);
    return new Result<>(null, code);
  }

  /**
   * Groups the summary into distinct leaks per email. For each email that matches an account, it
   * replaces that account's leak list when the old list does not already contain every new leak.
   * For example, an account holding [A] and a summary with A and B ends with [A, B] and status
   * 161; a summary with only A leaves it as is and status stays 0. Accounts not named in the
   * summary and summary emails with no account are left alone; a null summary returns 0.
   */
  protected int applyLeakSummary(JSONArray summary, List<Account> accounts) {
    int status = 0;

    if (summary != null) {
      // create a new overlay
      Map<String, List<Leak>> emailToLeaks = new HashMap<>();

      for (int i = 0; i < summary.length(); i++) {
        String leakEmail = null;
        String leakName = null;
        long leakDate = Long.MIN_VALUE;
        int isSolved = 0;

        try {
          JSONObject leak = summary.getJSONObject(i);
          if (leak != null) {
            leakEmail = leak.getString("email");
            leakName = leak.getString("leak");
            // A missing date becomes Long.MIN_VALUE and a missing solved flag 0, so such leaks are
            // still kept.
            leakDate = leak.optLong("date", Long.MIN_VALUE);
            isSolved = leak.optInt("solved", 0);
          }
        } catch (JSONException e) {
        }

        if (!TextUtils.isEmpty(leakEmail) && !TextUtils.isEmpty(leakName)) {
          Leak leakObject = PrivacyModelsKt.createLeak(new Leak(), leakName, leakEmail, leakDate, null, isSolved);

          if (!emailToLeaks.containsKey(leakEmail)) {
            emailToLeaks.put(leakEmail, new LinkedList<Leak>());
          }

          if (!containsLeak(emailToLeaks.get(leakEmail), leakObject)) {
            emailToLeaks.get(leakEmail).add(leakObject);
          }
        }

      }

      // apply the overlay to the accounts list
      Set<String> keys = emailToLeaks.keySet();

      for (String key : keys) {
        int accountIndex = indexOfAccount(accounts, key);

        if (Integer.MIN_VALUE == accountIndex) {
          continue;
        }

        List<Leak> newLeaks = emailToLeaks.get(key);
        List<Leak> oldLeaks = accounts.get(accountIndex).getLeaks();

        if (!oldLeaks.containsAll(newLeaks)) {
          oldLeaks.clear();
          oldLeaks.addAll(newLeaks);

          // leak list of an account changed
          status = 161;
        }
      }

      emailToLeaks.clear();
    }

    return status;
  }
}
