/*
 * Builds IxmelorProxySelector instances over a NetworkSessionManager and asserts the first Proxy
 * that select returns for each URL. The tests cover the enabled switch and the presence of a
 * proxy, the SDK's own hosts, pattern rules in selected and excluded modes, and bypass lists that
 * switch with the networkType held in the settings field.
 */
package com.ixmelor.sdk;

import static org.junit.Assert.assertEquals;

import com.ixmelor.SdkHost;

import java.net.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProxySelectorTest {
    static final Proxy PROXY = ProxySelectorInstaller.createProxy(8080);

    private NetworkSessionManager settings;

    private IxmelorProxySelector selector(int mode, List<String> hosts, List<String> cellular, List<String> wifi)
            throws Exception {
        // settings is kept in a field so that a test can change its networkType after the selector
        // is built.
        settings = new NetworkSessionManager(SdkHost.prepare(), SdkHost.KEY, "1.0", "app");
        IxmelorProxySelector selector = new IxmelorProxySelector(settings, mode, hosts, cellular, wifi);
        selector.setProxy(PROXY);
        // A proxy and enabled set to true are both needed before any URL is routed through the
        // proxy, as the end of the first test shows.
        selector.enabled = true;
        return selector;
    }

    private static void assertRoute(Proxy expected, IxmelorProxySelector selector, String url) throws Exception {
        // Only the first entry of the returned list is compared, and the URL labels the failure.
        assertEquals(url, expected, selector.select(new URI(url)).get(0));
    }

    @Test
    public void answersDirectUntilEnabledWithAProxyAndForItsOwnHosts() throws Exception {
        IxmelorProxySelector selector = selector(ProxyMode.ALL_HOSTS, Collections.emptyList(),
                Collections.emptyList(), Collections.emptyList());
        assertRoute(PROXY, selector, "http://any.org/");
        // The API host goes direct while another host under the same domain is proxied, so the
        // exception is made per host.
        assertRoute(Proxy.NO_PROXY, selector, "https://api.ixmelor.com/v3");
        assertRoute(PROXY, selector, "https://probe.ixmelor.com/");
        selector.setProxy(null);
        assertRoute(Proxy.NO_PROXY, selector, "http://any.org/");
        selector.setProxy(PROXY);
        selector.enabled = false;
        assertRoute(Proxy.NO_PROXY, selector, "http://any.org/");
    }

    @Test
    public void hostRulesSelectOrExcludeByPattern() throws Exception {
        List<String> rules = Arrays.asList("*.example.com", "api.test.org");
        IxmelorProxySelector selected = selector(ProxyMode.SELECTED_HOSTS, rules, Collections.emptyList(), Collections.emptyList());
        // Matching ignores case, and "*.example.com" covers subdomains at any depth but not the
        // bare domain.
        assertRoute(PROXY, selected, "http://a.b.Example.com/");
        assertRoute(Proxy.NO_PROXY, selected, "http://example.com/");
        assertRoute(Proxy.NO_PROXY, selected, "http://other.org/");
        IxmelorProxySelector excluded = selector(ProxyMode.EXCLUDED_HOSTS, rules, Collections.emptyList(), Collections.emptyList());
        // EXCLUDED_HOSTS turns the rules around: listed hosts go direct and all other hosts are
        // proxied.
        assertRoute(Proxy.NO_PROXY, excluded, "http://api.test.org/");
        assertRoute(PROXY, excluded, "http://www.test.org/");
    }

    @Test
    public void theBypassListFollowsTheNetworkType() throws Exception {
        IxmelorProxySelector selector = selector(ProxyMode.ALL_HOSTS, Collections.emptyList(),
                Collections.singletonList("video.net"), Collections.singletonList("*.cdn.net"));
        // On WIFI the last list, "*.cdn.net", is bypassed; on MOBILE the third argument,
        // "video.net", is bypassed instead.
        settings.networkType = NetworkType.WIFI;
        assertRoute(Proxy.NO_PROXY, selector, "http://img.cdn.net/");
        assertRoute(PROXY, selector, "http://video.net/");
        settings.networkType = NetworkType.MOBILE;
        assertRoute(PROXY, selector, "http://img.cdn.net/");
        assertRoute(Proxy.NO_PROXY, selector, "http://video.net/");
    }
}
