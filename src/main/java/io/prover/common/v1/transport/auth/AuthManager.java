/*
 * Wraps the transport's sign-in calls (password, registration, PIN) and keeps local state about
 * them: an app-private "hasPinLogin2" flag saying a PIN login is set up and, in default
 * preferences, the last login name. Each request wraps the caller's LoginListener in an
 * AuthListener; the success overrides do this bookkeeping first and then call super so the caller
 * hears of success only afterwards. Errors pass straight to the caller with no local change.
 */
package io.prover.common.v1.transport.auth;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import io.prover.common.transport.base.INetworkRequestBasicListener;
import io.prover.common.transport.base.INetworkRequestErrorListener;
import io.prover.common.transport.base.NetworkRequest;
import io.prover.common.transport.base.Session;
import io.prover.common.transport.base.SessionManager;
import io.prover.common.v1.transport.api2.ProverTransport;

import java.lang.ref.WeakReference;

public class AuthManager {
	
	/**
	 * Weakly held, so the manager can be collected when unused, and getInstance then builds a new
	 * one; it holds only the application context.
	 */
	private static WeakReference<AuthManager> instance;
	private final Context context;

	private AuthManager(Context context) {
		// Keeping the application context stops the manager from holding on to an Activity.
		this.context = context.getApplicationContext();
	}

	public static AuthManager getInstance(Context context) {
		AuthManager obtainManager = instance != null ? instance.get() : null;
		// Checked again under the lock so two threads racing here do not both create a manager.
		if (obtainManager == null) {
			synchronized (AuthManager.class) {
				obtainManager = instance != null ? instance.get() : null;
				if (obtainManager == null) {
					obtainManager = new AuthManager(context);
					instance = new WeakReference<>(obtainManager);
				}
			}
		}
		return obtainManager;
	}
	
	public boolean isAuthorized() {
		return SessionManager.INSTANCE.isSessionValid();
	}

	public boolean hasPinCode() {
		// The flag is set by createPin and cleared by a password or registration login and by
		// logout.
		SharedPreferences sp = context.getSharedPreferences("localStorage", Context.MODE_PRIVATE);
		return sp.getBoolean("hasPinLogin2", false);
	}

	public void authPin(int []pin, LoginListener listener) {
		ProverTransport.getInstance(context).pinLogin(pin, new AuthListener<Session>(listener) {
			@Override
			public void onNetworkRequestDone(NetworkRequest networkRequest, Session result) {
				// Cached transport values are cleared and the balance update is called before the
				// caller's listener is told.
				ProverTransport.getInstance(context).clearStoredValues();
				ProverTransport.getInstance(context).balance.update(true);
				super.onNetworkRequestDone(networkRequest, result);
			}
		});
	}

	public void createPin(final int []pin, final LoginListener listener) {
		ProverTransport.getInstance(context).createPin(pin, new AuthListener<Boolean>(listener) {
			@Override
			public void onNetworkRequestDone(NetworkRequest networkRequest, Boolean result) {
				SharedPreferences sp = context.getSharedPreferences("localStorage", Context.MODE_PRIVATE);
				// The Boolean result is not inspected; any success callback marks the PIN as set.
				sp.edit().putBoolean("hasPinLogin2", true).apply();
				super.onNetworkRequestDone(networkRequest, result);
			}
		});
	}

	public void authorize(final CharSequence login, final CharSequence password, LoginListener listener) {
		// Converted to strings once; the original login CharSequence is kept for onAuthorized.
		ProverTransport.getInstance(context).login(login.toString(), password.toString(), new AuthListener<Session>(listener) {
			@Override
			public void onNetworkRequestDone(NetworkRequest networkRequest, Session result) {
				onAuthorized(login);
				super.onNetworkRequestDone(networkRequest, result);
			}
		});
	}

	public void register(CharSequence phone, CharSequence pin, LoginListener listener) {
		final String phoneString = phone.toString();
		final String pinString = pin.toString();
		ProverTransport.getInstance(context).registerAndLogin(phoneString, pinString, new AuthListener<Session>(listener) {
			@Override
			public void onNetworkRequestDone(NetworkRequest networkRequest, Session result) {
				// The phone number becomes the stored login name.
				onAuthorized(phone);
				super.onNetworkRequestDone(networkRequest, result);
			}
		});
	}

	/**
	 * A full login clears the PIN flag, so a PIN must be created again afterwards, stores the
	 * login for getStoredLogin and resets transport state as the PIN path does.
	 */
	private void onAuthorized(CharSequence login) {
		SharedPreferences sp = context.getSharedPreferences("localStorage", Context.MODE_PRIVATE);
		sp.edit().remove("hasPinLogin2").apply();
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("login", login.toString()).apply();
		ProverTransport.getInstance(context).clearStoredValues();
		ProverTransport.getInstance(context).balance.update(true);
	}

	/**
	 * Ends the session; the next start asks for the password, not the PIN.
	 */
	public void logout() {
		// The flag is cleared before the transport logout call.
		context.getSharedPreferences("localStorage", Context.MODE_PRIVATE).edit().remove("hasPinLogin2").apply();
		ProverTransport.getInstance(context).logout();
	}

	public String getStoredLogin() {
		// Gives an empty string when no login was stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getString("login", "");
	}

	public interface LoginListener {

		void onAuthRequestDone();

		void onAuthRequestFailed(Exception error);
	}

	/**
	 * Adapts both network callbacks to one LoginListener; subclasses overriding success must call
	 * super or the caller is never told.
	 */
	private static class AuthListener<T> implements INetworkRequestBasicListener<T>, INetworkRequestErrorListener {
		private final LoginListener listener;

		private AuthListener(LoginListener listener) {
			this.listener = listener;
		}

		@Override
		public void onNetworkRequestDone(NetworkRequest networkRequest, T result) {
			listener.onAuthRequestDone();
		}

		@Override
		public void onNetworkRequestError(NetworkRequest networkRequest, Exception error) {
			listener.onAuthRequestFailed(error);
		}
	}

}
