/*
 * Abstract base for the app's activities that adds shared lifecycle handling, an optional banner
 * ad, per-screen help pages, menu and gadget buttons, a blocking wait overlay and hooks used in
 * test mode. Each lifecycle callback logs itself and keeps ActivityRegistry in step: the activity
 * is registered from onCreate to onDestroy and marked on top from onResume to onPause. View wiring
 * happens in onPostCreate, after a subclass's onCreate has set its layout, and each lookup there
 * tolerates a layout that lacks the view. The inventory flow runs through openInventory, then
 * onActivityResult with request code 601, then executeInventoryItem, and it needs a subclass that
 * overrides getService.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IMrXService;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.helpers.TestDatabase;
import edu.soldedor.cs.amoga.mrx.android.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ServerSettings;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ShopItemEntity;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityRegistry;
import edu.soldedor.cs.amoga.mrx.android.ui.activities.management.ActivityStarter;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.UIUtils;

import java.lang.reflect.Field;

public abstract class MrXActivity extends Activity {
	/**
	 * Log tag used by every log call in this class; subclass lifecycle lines share it and add
	 * their simple class name and hash code, so each instance can be told apart.
	 */
	private static final String TAG = "MrX lifecycle";

	/**
	 * Stays null unless a subclass calls addAdView and its layout holds an AdView under
	 * R.id.adView; resume, pause and destroy skip the ad while it is null.
	 */
	private AdView mAdView;

	/**
	 * Read once per instance, at construction, from the application; it gates the test-only hooks
	 * and the TestDatabase recording further down.
	 */
	private boolean test = MrXApplication.getInstance().isTesting();
	
	
	
	/**
	 * Starts the inventory with request code 601 and asks it to list gadgets only; the chosen item
	 * comes back through onActivityResult.
	 */
	protected void openInventory() {
		Intent i = new Intent(this, InventoryActivity.class);
		i.putExtra("agentx.only.show.gadgets", true);
		ActivityStarter.startActivityForResult(this, i, 601);
	}

	@Override
	protected void onNewIntent(final Intent intent) {
		SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " 	onNewIntent(Intent:" + intent + ")");
		super.onNewIntent(intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " 	onCreate()");
		super.onCreate(savedInstanceState);
		// Registered here and unregistered in onDestroy, so the registry knows about the activity
		// for its whole life.
		ActivityRegistry.registerActivity(this);
		// The volume keys then change the media stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Meant to be called by a subclass after setContentView; it does nothing when the layout has
	 * no adView or that view is not an AdView. The optional pro-ad image, when present, opens a
	 * store page in the browser when tapped.
	 */
	protected void addAdView() {
		View view = findViewById(R.id.adView);
		if (view != null) {
			if (view instanceof AdView) {
				mAdView = (AdView)view;
				final ImageView imgFavorite = (ImageView) findViewById(R.id.xmobile_pro_ad);
				if (imgFavorite != null) {
					imgFavorite.setOnClickListener( new View.OnClickListener() {
                        @Override
                        public void onClick( final View v ) {
                            final Intent browserIntent = new Intent( "android.intent.action.VIEW" , Uri.parse("https://play.google.com/store/apps/details?id=com.fenvirel.agentx.pro"));
                            startActivity( browserIntent);
                        }
                    });
				}
				// Hides the pro-ad image, where the layout has one, once an ad is loaded or opened; on
				// load failure the image stays visible.
				mAdView.setAdListener(new AdListener() {
					@Override
					public void onAdOpened() {
						SyGoLog.v(TAG, "ad opened");
						if (imgFavorite != null)
							imgFavorite.setVisibility(View.GONE);
					}

					@Override
					public void onAdLoaded() {
						if (imgFavorite != null)
							imgFavorite.setVisibility(View.GONE);
						SyGoLog.v(TAG, "ad loaded");
					}

					@Override
					public void onAdFailedToLoad(int errorCode) {
						
						SyGoLog.v(TAG, "ad loading failed: " + errorCode);
					}
				});

				// The request registers test devices and starts loading at once; the listener set
				// above reacts to the outcome.
				AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("YOUR_TEST_DEVICE_ID")
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
				.build();
				mAdView.loadAd(adRequest);
			}
		}
	}

	/**
	 * Runs after the subclass's onCreate, so the views searched below already belong to its
	 * layout; any of them may be missing, and each helper checks for null.
	 */
	@Override
	protected void onPostCreate(final Bundle savedInstanceState) {
		bindMenuButton();
		createHelpButtonAndSplash();
		createVersionText();
		super.onPostCreate(savedInstanceState);
	}

	private void createVersionText() {
		TextView versionText = (TextView) findViewById(R.id.versionText);
		if (versionText != null) {
			versionText.setText("V " + MrXApplication.getPublicVersion());
		}
	}

	/**
	 * Looks up, by reflection, a string resource named after the concrete class plus HelpFile, for
	 * example NameAndPhoneActivityHelpFile, and builds helpServer + "/" + file + language postfix.
	 * If that resource does not exist, neither the help button nor the splash is set up; other
	 * failures are only logged.
	 */
	private void createHelpButtonAndSplash() {
		try {
			Field helpFileField = R.string.class.getField(this.getClass().getSimpleName() + "HelpFile");
			// getInt reads a static field, so the R.string instance passed in does not affect the
			// value.
			String helpFile = getString(helpFileField.getInt(new R.string()));
			ServerSettings serverSettings = PersistedData.getInstance().getServerSettings();
			String helpURL = serverSettings.getHelpServer();
			String postfix = serverSettings.getLanguageQueryPostfix();
			createHelpButtonIfTextPresent(helpURL + "/" + helpFile + postfix);
			showHelpOnFirstActivityStart(helpURL + "/" + helpFile + postfix);
		} catch (NoSuchFieldException e) {
      // help file not configured
		} catch (Exception f) {
          	SyGoLog.w(TAG, "Error creating help for this Activity Exception " + f.getMessage() + " was thrown");
		}
	}

	/**
	 * Opens the help page only while the persisted flag allows it; marking it shown before opening
	 * means later starts of this activity skip the splash.
	 */
	private void showHelpOnFirstActivityStart(final String helpURL) {
		if (PersistedData.getInstance().isShowHelpSplash(this)) {
			PersistedData.getInstance().setHelpShown(this);
			openWebActivity(helpURL);
		}
	}

	/**
	 * Both buttons are optional: the menu button opens the options menu, and the gadgets button
	 * opens the inventory through openInventory.
	 */
	private void bindMenuButton() {
		ImageButton menuButton = (ImageButton) findViewById(R.id.menu_button);
		if (menuButton != null) {
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openOptionsMenu();
				}
			});
		}
		Button menuButtonGadets = (Button) findViewById(R.id.menu_button_gadgets);
		if (menuButtonGadets != null) {
			menuButtonGadets.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					openInventory();
				}
			});
		}
	}

	@Override
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();
		// On screens larger than large, the menu is opened while the configuration temporarily
		// reports exactly a large layout; the whole original screenLayout value, including its
		// other bits, is put back right after.
		if ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
				> Configuration.SCREENLAYOUT_SIZE_LARGE) {
			int originalScreenLayout = config.screenLayout;
			config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
			super.openOptionsMenu();
			config.screenLayout = originalScreenLayout;
		} else {
			super.openOptionsMenu();
		}

	}

	/**
	 * Makes the help button visible only once a help URL has been built; without the help resource
	 * it keeps the visibility set in the layout.
	 */
	private void createHelpButtonIfTextPresent(final String helpURL) {
		final ImageButton help = (ImageButton) findViewById(R.id.help_button);
		if (help != null) {
			help.setVisibility(View.VISIBLE);
			help.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					UIUtils.simulateImageButtonPressed(MrXActivity.this, help);
					openWebActivity(helpURL);
				}

			});
		}
	}

	protected void openWebActivity(final String helpURL) {
		Intent i = new Intent(this, WebActivity.class);
		i.putExtra("URL_EXTRA", helpURL);
		ActivityStarter.startActivity(this, i);
	}

	@Override
	protected void onStart() {
		SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " 	onStart()");
		super.onStart();

	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " 	onActivityResult(requestCode: " + requestCode + ", resultCode: " + resultCode + ", data: " + data + ")");
		super.onActivityResult(requestCode, resultCode, data);
		// Request 601 is the inventory started by openInventory; with RESULT_OK and a shop.item.id
		// extra, the item is looked up among the service's shop items and handed to
		// executeInventoryItem. Other request codes are ignored here.
		switch (requestCode) {
		case 601:
			if(resultCode==RESULT_OK && data.hasExtra("shop.item.id")){
				String shopItemId = data.getExtras().getString("shop.item.id");
				SyGoLog.v(TAG, "ShopItem "+shopItemId+" bought");
				ShopItemEntity shopItem = getService().getShopItems().get(shopItemId);
				executeInventoryItem(shopItem);
			}
			break;
		default:
			break;
		}
		
	}

	/**
	 * The default action buys the item through the service by its id; a subclass may override it
	 * to use the item differently.
	 */
	protected void executeInventoryItem(final ShopItemEntity shopItem) {
		getService().buyShopItem(shopItem.getId());
	}

	@Override
	protected void onRestart() {
		SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " 	onRestart()");
		super.onRestart();
	}

	@Override
	protected void onResume() {
		SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " 	onResume()");
		// Marked on top before the base resume and cleared again in onPause, so the registry's top
		// entry follows the visible activity.
		ActivityRegistry.setOnTop(this);
		super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
	}


	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if (hasFocus) {
			SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " 	got the focus");
			getWindow().makeActive();
		} else {
			SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " 	lost the focus");
		}
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onPause() {
		SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " 	onPause()");
		ActivityRegistry.removeOnTop(this);
		super.onPause();
        // The ad is paused after the base pause, matching the resume in onResume.
        if (mAdView != null) {
            mAdView.pause();
        }
	}


	@Override
	protected void onStop() {
        SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " 	onStop()");
		super.onStop();
	}

	@Override
	protected void onDestroy() {
        SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " 	onDestroy()");
        super.onDestroy();
        // Unregistered after the base destroy, then the ad, if any, is destroyed with the
        // activity.
        ActivityRegistry.unregisterActivity(this);
        if (mAdView != null) {
            mAdView.destroy();
        }
    }


	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		Utils.addDebugMenuEntries(this, menu);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Final so subclasses cannot change how activities are launched; this class itself launches
	 * through ActivityStarter.
	 */
	@Override
	public final void startActivity(final Intent intent) {
		super.startActivity(intent);
	}

	@Override
	public final void startActivityForResult(final Intent intent,
			final int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {

		return super.onKeyDown(keyCode, event);
	}
			
	@Override
	protected void onUserLeaveHint() {
		SyGoLog.v(TAG, "lifecycle: " + this.getClass().getSimpleName() + "@" + hashCode() + " 	onUserLeaveHint()");
		// Tells the registry that the user is sending the app to the background before the base
		// handling runs.
		ActivityRegistry.userSendToBackground(this);
		super.onUserLeaveHint();
	}

	 /**
	  * Shows the foreground overlay with a message; its empty click listener makes the overlay
	  * take taps, so the views underneath get none while it is visible.
	  */
	 protected void activateWaitFrame(final String text) {
		 View forground = findViewById(R.id.forground);
		 if(forground!=null){
		 forground.setVisibility(View.VISIBLE);
		 forground.setOnClickListener(new View.OnClickListener(){

			 @Override
			 public void onClick(final View v) {
			 // DO nothing
			 }
		 });
		 }
		 TextView forgroundText = (TextView)findViewById(R.id.forground_wait_text);
		 if(forgroundText!=null){
			 forgroundText.setText(text);
		 }
	 }

	 /**
	  * Same as the String form, with the text taken from a string resource id.
	  */
	 protected void activateWaitFrame(final int textId){
		 activateWaitFrame(getString(textId));
	 }
	
	 /**
	  * Hides the overlay and clears its text; views the layout lacks are skipped.
	  */
	 protected void deactivateWaitFrame(){
	 View forground = findViewById(R.id.forground);
	 if(forground!=null){
	 forground.setVisibility(View.GONE);
	 }
	 TextView forgroundText = (TextView)findViewById(R.id.forground_wait_text);
		 if(forgroundText!=null){
			 forgroundText.setText("");
		 }
	 }
	
	/**
	 * Sets the result and, in test mode, also records it in TestDatabase under the class's simple
	 * name.
	 */
	protected void setTestableResult(final int resultCode, final Intent data) {
		setResult(resultCode, data);
		if (test) {
            TestDatabase.getInstance().addResult(
					this.getClass().getSimpleName(), resultCode, data);
		}
	}

	/**
	 * Variant without data; in test mode it records the code with null data.
	 */
	protected void setTestableResult(final int resultCode) {
		setResult(resultCode);
		if(test){
            TestDatabase.getInstance().addResult(this.getClass().getSimpleName(), resultCode,null);
        }
	}

	/**
	 * Test-only entry that lets a test drive onActivityResult directly; outside test mode the call
	 * is ignored.
	 */
	public void callOnActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		if (test) {
			onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Test-only: opens and closes the options menu first, then dispatches a MockMenuItem with the
	 * given id to onOptionsItemSelected.
	 */
	public void callOnOptionsItemSelected(final int itemId) {
		if (test) {
			openOptionsMenu();
			closeOptionsMenu();
			onOptionsItemSelected(new MockMenuItem(itemId));
		}
	}
	
	/**
	 * Throws unless a subclass overrides it; the inventory path in onActivityResult and
	 * executeInventoryItem calls it.
	 */
	protected IMrXService getService(){
		throw new RuntimeException("Subtypes implicitly service (inventory) must implement getService method");
	}

}
