package za.co.quavalia.plugins.system_integration;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;

import za.co.quavalia.remoteclocking.Logger;

/**
 * Allows for network management in the application
 */
public class NetworkManager extends ConnectivityManager.NetworkCallback {
    private static NetworkManager instance = null;
    private final Logger logger;
    private final ConnectivityManager connectivityManager;
    private NetworkEventCallback callback;
    private boolean isConnected = false;
    private String transportType = "none";
    private String apiBaseUrl = "";

    /**
     * @param ctx The context of the current application
     */
    private NetworkManager(Context ctx) {
        logger = new Logger(NetworkManager.class.getName(), ctx);
        connectivityManager = ctx.getSystemService(ConnectivityManager.class);
        // Registers for the default network only. API 24 or higher is needed.
        connectivityManager.registerDefaultNetworkCallback(this);
        // Evaluates the current network at once, so state is known before the first callback
        // arrives.
        recheckNetworkState();
    }

    /**
     * Crates a new instance for the NetworkManager, but if one already exist, that instance will
     * be returned
     *
     * @param ctx The context of the current application
     * @return The instance of the network manager
     */
    public static NetworkManager getInstance(Context ctx) {
        if (instance != null)
            return instance;

        instance = new NetworkManager(ctx);
        return instance;
    }

    /**
     * Sets up the location and port of the API server that connectivity will be tested against
     * @param baseUrl The base URL of the API server
     */
    public void setApiBaseUrl(String baseUrl){
        apiBaseUrl = baseUrl;
        // Re-tests straight away so listeners learn whether the new URL can be reached.
        recheckNetworkState();
    }

    /**
     * Lets the manager re-assess it's network state and send an update to the javascript function,
     * if needed.
     */
    public void recheckNetworkState(){
        // Runs handleNetworkStateChange on the calling thread, including the blocking HTTP test in
        // isApiAvailable.
        Network network = connectivityManager.getActiveNetwork();
        handleNetworkStateChange(network);
    }

    /**
     * Assigns a callback to the network manager, allowing the NetworkManager to inform javascript
     * if connectivity changes
     *
     * @param callback The method that should be called if network status changes
     */
    public void setCallback(NetworkEventCallback callback) {
        this.callback = callback;
    }

    /**
     * Clears the existing callback from the NetworkManager
     */
    public void clearCallback() {
        callback = null;
    }

    /**
     * Informs javascript about any network changes
     */
    private void sendNetworkState() {
        try {
            if (callback != null) {
                NetworkState state = new NetworkState(transportType, isConnected);
                // Send may throw JSONException while building its payload. It is logged here
                // rather than passed back to the network callback.
                callback.Send(state);
            }
        } catch (JSONException e) {
            logger.error(e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Tests connectivity to the API to see whether the API can be reached. If a base URL is set
     * up, a test will be performed against the base url
     *
     * @return True if the api is reachable
     */
    private boolean isApiAvailable(Network activeNetwork) {
        HttpURLConnection urlc = null;
        try {
            // With no base URL the API counts as unreachable, so isConnected stays false even on a
            // working internet link.
            if (apiBaseUrl.equals(""))
                return false;

            logger.info("Testing URL: " + apiBaseUrl);
            URL url = new URL(apiBaseUrl);
            // The request is bound to the given network, so it does not fall back to another
            // interface.
            urlc = (HttpURLConnection) activeNetwork.openConnection(url);
            urlc.setRequestMethod("GET");
            // Connecting and reading the response are each limited to 2 seconds.
            urlc.setConnectTimeout(2000);
            urlc.setReadTimeout(2000);
            urlc.connect();
            int response = urlc.getResponseCode();

            //Response == 200 = Connected
            //Else = Disconnected
            boolean isCon = response == HttpURLConnection.HTTP_OK;
            // Only status 200 counts. Any other code, including 204 or 500, reports disconnected.
            if (isCon)
                logger.info("API is available");
            return isCon;
        } catch (Exception e) {
            logger.error("API is not available:" + e.getMessage());
            return false;
        } finally {
            if (urlc != null)
                urlc.disconnect();
        }
    }

    /**
     * Handles internet connection changes
     *
     * @param activeNetwork The active network on the device
     */
    private synchronized void handleNetworkStateChange(Network activeNetwork) {
        //If no active network, assign default
        if (activeNetwork == null) {
            // Reached from onLost and when no network is active. Listeners then receive ("none",
            // false).
            isConnected = false;
            transportType = "none";
            logger.info("API not available: no active network");
            sendNetworkState();
            return;
        }

        // Cellular is checked first, so a network that reports both cellular and wifi is labelled
        // "cellular".
        NetworkCapabilities caps = connectivityManager.getNetworkCapabilities(activeNetwork);

        //Get the current transport type
        if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))
            transportType = "cellular";
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI))
            transportType = "wifi";
        else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET))
            transportType = "ethernet";
        else
            transportType = "unknown"; //Should never occur but it is a fallback just in case

        //Log the current active network
        int downSpeed = caps.getLinkDownstreamBandwidthKbps();
        int upSpeed = caps.getLinkUpstreamBandwidthKbps();
        logger.info(String.format("Active Network: [%s] %dKbps down, %dKbps up", transportType, downSpeed, upSpeed));

        //If the active network does not have capability to connect to the internet, mark the
        //device as unconnected
        if (!caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
            // No API test is made without the internet capability, so no HTTP request goes out.
            isConnected = false;
            logger.info("API is not available: active network cannot connect to the internet");
        } else {
            //Network connectivity available. Test now for API connectivity.
            isConnected = isApiAvailable(activeNetwork);
        }

        // Listeners are notified on every pass, even when transport and connection state have not
        // changed.
        sendNetworkState();
    }

    @Override
    public void onAvailable(Network network) {
        // Each callback below triggers a full API test. onCapabilitiesChanged can fire repeatedly
        // for one network.
        handleNetworkStateChange(network);
    }

    @Override
    public void onLost(Network network) {
        // The lost network is ignored and state is reset to "none" regardless of which network was
        // lost.
        handleNetworkStateChange(null);
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        handleNetworkStateChange(network);
    }

    /**
     * Returns the current network state
     * @return The current network connectivity status
     */
    public NetworkState getCurrentNetworkState(){
        return new NetworkState(transportType, isConnected);
    }

    public class NetworkState {
        public String transportType;
        /**
         * Boxed so it can be placed directly into a JSONArray as a boolean value.
         */
        public Boolean isConnected;

        public NetworkState(String transportType, boolean isConnected) {
            this.transportType = transportType;
            this.isConnected = isConnected;
        }
    }

    public interface NetworkEventCallback {
        /**
         * Called on every state change. It receives a fresh NetworkState each time.
         */
        void Send(NetworkState state) throws JSONException;
    }
}
