package za.co.quavalia.remoteclocking;

import android.content.Intent;
import android.os.Bundle;

import org.apache.cordova.CordovaActivity;

import za.co.quavalia.plugins.system_integration.NetworkManager;

public class MainActivity extends CordovaActivity 
{
    /**
     * Assigned in onCreate before anything can call restartActivity.
     */
    private Logger logger;
    private NetworkManager networkManager;
    
    /**
     * Perform a blocking restart of this android activity
     */
    private void restartActivity()
    {
    	logger.info("Restarting activity...");
		
    	// Wait a bit before restarting
        try {
            // An interrupted sleep only shortens the pause before the restart.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            // No need to do anything
        }
		
		// Perform actual restart
        finish();
        // The current instance is finished before a fresh one is started, so the two are not left
        // stacked.
        Intent restartActivity = new Intent(this, MainActivity.class);
        startActivity(restartActivity);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
    	// Call our super class
        super.onCreate(savedInstanceState);
        
        // Initialize the logger
        logger = new Logger(MainActivity.class.getName(), this);
        
        // Get an instance of the network manager
        networkManager = NetworkManager.getInstance(this);
        
        // Log the startup banner
        logger.info("-------------------------------------------");
        logger.info("Initializing Remote Clocking Client v" + BuildConfig.VERSION_NAME);
        logger.info("-------------------------------------------");
        
        // wrap the remaining bit in an exception handler
        try {
            // If started in the background, move the task to the back
            Bundle extras = this.getIntent().getExtras();
            // Extras are null when the launching intent carries none; a missing flag counts as a
            // normal foreground start.
            if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
                moveTaskToBack(true);
            }
            loadUrl(launchUrl);
        } catch (Exception ex) {
        	logger.error("------------------------");
        	logger.error("Activity startup failed: " + ex.getMessage());
        	logger.error("------------------------");
        	// A persistent startup failure retries on every new instance, about once a second,
        	// because each restart runs onCreate again.
        	restartActivity();
        }
    }
    
    /**
     * Do not allow the back button to be pressed
     */
    @Override
    public void onBackPressed() 
    { 
    	// Do nothing
    }
}
