/*
 * Parses the session-init JSON in a single constructor, using opt reads so missing keys take
 * defaults instead of throwing; only tlsProxies is read strictly. The object is Java-serialized
 * into the cached config file, as CachedStartTest does with ObjectOutputStream. The fixed
 * serialVersionUID and the field names and types therefore decide whether caches written earlier
 * can still be read.
 */
package com.ixmelor.sdk;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The session configuration from the session-init reply. It is written to and read back from the
 * cached config file.
 */
public class SessionInitResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean success;
	public boolean enabled;
	public boolean valid;
	/**
	 * Set by the init task when it writes this config to the cache file.
	 */
	public boolean persisted = false;
	public boolean hibernating;
	public long hibernateDurationMs;
	public long expiryOffsetMs;
	/**
	 * The server's time in the reply, in seconds.
	 */
	public long fetchedAtSeconds;
	public String popName;
	public String localIp;
	public int proxyMode;
	public List<String> hostList;
	public List<String> cellularBypass;
	public List<String> wifiBypass;
	public String[] proxyServers;
	public String[] tlsProxies;
	public boolean keepAlive;
	public boolean dnsCache;
	public boolean option4Enabled;
	public boolean option13Enabled;
	public boolean accelerationDisabled;
	public int accelerationGeneration;
	public int tlsMaxSpareConnections;
	public int statsIntervalMs;
	public int statsMaxBatchSize;
	public int healthIntervalMs;
	public boolean skipForwardedFor;
	public boolean tlsWarmup;
	/**
	 * The hosts whose TLS is terminated by the native proxy, and the generation of their
	 * certificates.
	 */
	public String[] hosts;
	public int genNumber;

	public SessionInitResponse(JSONObject json) throws JSONException {
		success = json.optBoolean("success");
		enabled = json.optBoolean("enabled");
		valid = json.optBoolean("valid");
		hibernating = json.optBoolean("hibernating");
		hibernateDurationMs = json.optLong("hibernateDurationMs");
		// Defaults to -1, not 0, when absent.
		expiryOffsetMs = json.optLong("expiryOffsetMs", -1L);
		// The JSON key is serverTime; CachedStartTest fills it with currentTimeMillis() / 1000.
		fetchedAtSeconds = json.optLong("serverTime");
		// popName is null when absent, unlike localIp, which becomes an empty string.
		popName = json.optString("popName", null);
		localIp = json.optString("localIp", "");
		proxyMode = json.optInt("proxyMode", ProxyMode.ALL_HOSTS);
		// Missing arrays become empty lists, never null.
		hostList = toList(json.optJSONArray("hostList"));
		cellularBypass = toList(json.optJSONArray("cellularBypass"));
		wifiBypass = toList(json.optJSONArray("wifiBypass"));
		proxyServers = toList(json.optJSONArray("proxyServers")).toArray(new String[0]);
		// Null when the key is absent and an empty array when it holds an empty list, so the two
		// cases stay apart; a present non-array value throws JSONException.
		tlsProxies = json.has("tlsProxies") ? toList(json.getJSONArray("tlsProxies")).toArray(new String[0]) : null;
		// keepAlive defaults to true; the other booleans default to false.
		keepAlive = json.optBoolean("keepAlive", true);
		dnsCache = json.optBoolean("dnsCache");
		option4Enabled = json.optBoolean("option4Enabled");
		option13Enabled = json.optBoolean("option13Enabled");
		accelerationDisabled = json.optBoolean("accelerationDisabled");
		accelerationGeneration = json.optInt("accelerationGeneration", -1);
		tlsMaxSpareConnections = json.optInt("tlsMaxSpareConnections");
		// Defaults: stats every 60000 ms (60 s) in batches of at most 50.
		statsIntervalMs = json.optInt("statsIntervalMs", 60000);
		statsMaxBatchSize = json.optInt("statsMaxBatchSize", 50);
		healthIntervalMs = json.optInt("healthIntervalMs");
		skipForwardedFor = json.optBoolean("skipForwardedFor");
		tlsWarmup = json.optBoolean("tlsWarmup");
		// Read from the keys sslHosts and sslGeneration.
		hosts = toList(json.optJSONArray("sslHosts")).toArray(new String[0]);
		genNumber = json.optInt("sslGeneration");
	}

	private static ArrayList<String> toList(JSONArray array) throws JSONException {
		ArrayList<String> list = new ArrayList<String>();
		// A null array ends the loop at once and yields an empty list.
		for (int i = 0; array != null && i < array.length(); i++) {
			list.add(array.getString(i));
		}
		return list;
	}
}
