/*
 * Checks that Session passes resume and activity-result calls to registered channel plugins and
 * then to receivers, and that it hands a deep link to the handler registered under its host.
 * Proxy-based recorders implement the plugin and receiver interfaces and log each call as
 * name.method. The final list therefore shows both which calls arrived and their order.
 */
package app.auth;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.channel.ChannelPlugin;
import app.kit.Receiver;
import zalvovan.session.CoreTestSupport;
import zalvovan.session.Session;

@RunWith(RobolectricTestRunner.class)
public class LifecycleRelayTest {

    private static <T> T recorder(Class<T> type, String name, List<String> calls) {
        InvocationHandler handler = (proxy, method, args) -> {
            // getName returns the recorder's name and is not logged, so name lookups made during
            // registration stay out of the call list.
            if (method.getName().equals("getName")) {
                return name;
            }
            calls.add(name + "." + method.getName());
            // Every other method returns null, which fits the void methods this test drives.
            return null;
        };
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, handler));
    }

    @Test
    public void sessionRelaysToPluginsReceiversAndDeepLinkHandlers() throws Exception {
        List<String> calls = new ArrayList<>();
        ChannelManager.getInstance().registerChannel(recorder(ChannelPlugin.class, "plugin", calls));
        ReceiverRegistry.getInstance().register(0, 0, recorder(Receiver.class, "receiver", calls));
        DeepLinkRouter.getInstance().registerHandler("relay", uri -> calls.add("deepLink " + uri.getPath()));
        CoreTestSupport.setSessionCreated(true);
        try {
            Session session = Session.getInstance();
            session.onResume();
            session.onActivityResult(9001, -1, null);
            Session.onNewIntent(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_VIEW, Uri.parse("nmgame://relay/open")));
        } finally {
            ChannelManager.getInstance().channelMap.remove("plugin");
            CoreTestSupport.setSessionCreated(false);
        }
        // Each event reaches plugins before receivers, and the deep link comes last because
        // onNewIntent is the last call.
        assertEquals(Arrays.asList("plugin.onResume", "receiver.onResume", "plugin.onActivityResult",
                "receiver.onActivityResult", "deepLink /open"), calls);
    }
}
