/*
 * Holds the shared state for the Play Install Referrer library, which is reached only by
 * reflection through the single CLIENT constant. A Connection clears finished and referrer, looks
 * up InstallReferrerClient and builds a client with newBuilder(context).build(), recording in
 * available whether that worked. createListener returns a dynamic proxy of the library's listener
 * interface. Its setup callback reads the referrer on code 0 and then marks finished, and
 * InstallReferrer polls finished and copies referrer.
 */
package co.dalrizo.core.referrer;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import co.dalrizo.common.log.Logger;

/**
 * The Play Install Referrer library, reached by reflection so that apps without it still run.
 */
public enum ReferrerClient {
    CLIENT;

    /**
     * Whether the library could be connected; then its answer is the referrer.
     */
    public volatile boolean supported;

    volatile boolean finished;
    volatile String referrer;

    public class Connection {

        public boolean available;
        public Class<?> clientClass;
        public Object client;

        public Connection(Context context) {
            // Cleared before the lookup, so a new connection never shows the previous connection's
            // answer as its own.
            finished = false;
            referrer = null;
            try {
                clientClass = Class.forName("com.android.installreferrer.api.InstallReferrerClient");
                Object builder = clientClass.getMethod("newBuilder", Context.class).invoke(null, context);
                client = builder.getClass().getMethod("build").invoke(builder);
                available = true;
            } catch (Throwable e) {
                available = false;
            }
        }

        /**
         * An InstallReferrerStateListener that takes the referrer when the setup finishes with OK
         * (0); any other code finishes with no referrer.
         */
        public Object createListener(Class<?> listenerClass) {
            // The proxy answers equals, hashCode and toString itself, so it behaves as a distinct
            // object in collections and logs; every other call returns null.
            return Proxy.newProxyInstance(listenerClass.getClassLoader(), new Class<?>[] { listenerClass },
                    new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args) {
                            String name = method.getName();
                            if (name.equals("onInstallReferrerSetupFinished")) {
                                setupFinished((Integer) args[0]);
                            } else if (name.equals("equals")) {
                                return proxy == args[0];
                            } else if (name.equals("hashCode")) {
                                return System.identityHashCode(proxy);
                            } else if (name.equals("toString")) {
                                return "ReferrerClient.Listener";
                            }
                            return null;
                        }
                    });
        }

        private void setupFinished(int responseCode) {
            try {
                if (responseCode == 0) {
                    Object details = clientClass.getMethod("getInstallReferrer").invoke(client);
                    // Kept only when this reflective chain succeeds; endConnection follows only on
                    // this success path.
                    referrer = (String) details.getClass().getMethod("getInstallReferrer").invoke(details);
                    clientClass.getMethod("endConnection").invoke(client);
                } else {
                    Logger.debug("Install referrer setup finished with " + responseCode);
                }
            } catch (Throwable e) {
                Logger.exception("Install referrer not read.", e);
            }
            // Set after success, a non-zero code or an exception alike, so the waiting side stops
            // polling; on failure referrer stays null.
            finished = true;
        }
    }
}
