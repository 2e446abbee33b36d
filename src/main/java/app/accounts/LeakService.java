/*
 * Declares the account and leak operations; each returns a Result pairing an optional value with
 * an int code, where the account actions report success as 0. RetryAfter holds the wait time the
 * overflow check gets back.
 */
package app.accounts;

import com.lantavia.epaassdk.privacy.Account;
import com.lantavia.epaassdk.privacy.Leak;

import java.util.List;

public interface LeakService {
  class Result<T> {
    final T value;

    final int code;

    public Result(T value, int code) {
      this.value = value;
      this.code = code;
    }
  }

  class RetryAfter {
    int time;

    RetryAfter(int time) {
      this.time = time;
    }
  }

  Result<RetryAfter> checkOverflow(List<Account> accounts);
  Result<List<Account>> listAccounts();
  Result<Void> addAccount(String email);
  Result<Void> validateAccount(String email, String code);
  Result<Void> removeAccount(String email);
  Result<Void> resendValidation(String email);
  Result<Void> discardLeak(Leak leak, boolean solved);
}
