/*
 * Shows the player's shop items in a grid and returns the id of an item the player chooses to use.
 * A service handler binds to the game service. Its callback triggers updateShopItems, which
 * rebuilds the concurrent map shopItems on a background HandlerThread and downloads any missing
 * item image first. updateView then sets a new TextViewAdapter on the UI thread; the adapter reads
 * shopItems directly, so each change to the map is followed by a fresh adapter. Clicking an
 * executable item finishes with RESULT_OK and the item's id, while touching the title area
 * finishes without setting a result.
 */
package edu.soldedor.cs.amoga.mrx.android.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import edu.soldedor.cs.amoga.mrx.android.R;
import edu.soldedor.cs.amoga.mrx.android.Utils;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.DownloadManager;
import edu.soldedor.cs.amoga.mrx.android.controller.service.DefaultServiceCallback;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IServiceCallback;
import edu.soldedor.cs.amoga.mrx.android.controller.service.IServiceHandler;
import edu.soldedor.cs.amoga.mrx.android.controller.service.MrXService;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServiceHandlerFactory;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.model.setupobjects.ShopItemEntity;
import edu.soldedor.cs.amoga.mrx.android.ui.helpers.MrXToast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InventoryActivity extends MrXActivity {

	public static final String ONLY_SHOW_GADGETS = "agentx.only.show.gadgets";

	private static final String TAG = "MrX " + InventoryActivity.class.getSimpleName();

	private ShopItemEntity contextItem;
	private TextView mDescriptionTitle, mDescriptionView;
	private GridView mGridView;
	private boolean mOnlyShowGadgets;

	private IServiceHandler serviceHandler;

	/**
	 * Keyed by item id. It is written on the worker thread and in download callbacks and read on
	 * the UI thread by the adapter; its iteration order, not insertion order, fixes the grid
	 * positions.
	 */
	private Map<String, ShopItemEntity> shopItems = new ConcurrentHashMap<String, ShopItemEntity>();

	private Handler shopWorkHandler;
	/**
	 * Runs shopWorkHandler's tasks off the UI thread; it is started in onCreate and its looper is
	 * quit in onDestroy.
	 */
	private HandlerThread shopWorkerThread = new HandlerThread("shopWorkerThread");
	/**
	 * Set when the service connects, so the next shop update compares every known id instead of
	 * only the service's changed ids; it is cleared after that pass.
	 */
	private boolean reloadShopItems = false;

	/**
	 * Reads the grid adapter's item, so position must index the current shopItems order; the item
	 * is also kept in contextItem.
	 */
	private void showItemDescription(int position) {
		contextItem = (ShopItemEntity) mGridView.getItemAtPosition(position);
		mDescriptionTitle.setText(contextItem.getName());
		mDescriptionView.setText(contextItem.getDescription());
	}

	/**
	 * update moves to the UI thread and drops the update once a Stopped state has cleared
	 * serviceHandler.
	 */
	private DefaultServiceCallback callback = new DefaultServiceCallback() {
		@Override
		public void update(final int updateFlags) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (serviceHandler != null) {
						updateShopItems(updateFlags);
					}
				}
			});

		};

		@Override
		public void onConnectedToService() {
			SyGoLog.v(TAG, "Connected to Service!");
			// Forces a full comparison on the first update after connecting; of the two flags,
			// only SHOP_ITEMS_CHANGED causes work here.
			reloadShopItems = true;
			update(IServiceCallback.SHOP_ITEMS_CHANGED | IServiceCallback.BLIND_STATUS_CHANGED);
		};

		@Override
		public void gameStateChanged(MrXService.ServiceState newState) {
			if (newState instanceof MrXService.Stopped) {
				// With serviceHandler null, later updates are ignored and onResume and onStop skip
				// their bind and unbind calls.
				InventoryActivity.this.serviceHandler.unbindService();
				InventoryActivity.this.serviceHandler = null;
			}
		}

	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// no title
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The thread is created with the instance, and the isAlive check keeps start from being
		// called on it twice.
		if (!shopWorkerThread.isAlive()) {
			shopWorkerThread.start();
		}

		mOnlyShowGadgets = getIntent().getBooleanExtra(ONLY_SHOW_GADGETS, false);
		// getLooper on a HandlerThread waits until the started thread has prepared its looper.
		shopWorkHandler = new Handler(shopWorkerThread.getLooper());
		this.serviceHandler = ServiceHandlerFactory.createNewInstance(this, callback);

		setContentView(R.layout.inventory);
		setTheme(R.style.MrXThemeDialogNoFrame);

		mDescriptionView = (TextView) findViewById(R.id.inventory_description);
		mDescriptionTitle = (TextView) findViewById(R.id.inventory_descrTitle);
		mDescriptionView.setText(R.string.shop_instructions);

		findViewById(R.id.Inventory_TitleLayout).setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				InventoryActivity.this.finish();
				return true;
			}
		});

		mGridView = (GridView) findViewById(R.id.SyGoShop_GridView);
		SyGoLog.v(TAG, Thread.currentThread().getName() + " posting on " + shopWorkHandler.getLooper().getThread().getName());

		// Listener setup goes through the worker and back to the UI thread, so it runs only after
		// onCreate returns and after any earlier worker tasks.
		shopWorkHandler.post(new Runnable() {
			@Override
			public void run() {
				SyGoLog.v(TAG, Thread.currentThread().getName() + " is creating mGridView...");

				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
								if (view != null) {
									// Passes -1 as the index, so a non-executable item clicked
									// through this path shows no description.
									itemClicked((TextView) view, (ShopItemEntity) view.getTag(), -1);
								}
							}
						});

						// show the description for the selected item
						mGridView.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								if (view != null) {
									ShopItemEntity shopItem = (ShopItemEntity) view.getTag();
									mDescriptionTitle.setText(shopItem.getName());
									mDescriptionView.setText(shopItem.getDescription());
								}

							}

							@Override
							public void onNothingSelected(AdapterView<?> parent) {
							}

						});

						//register this GridView for the menu
						registerForContextMenu(mGridView);
					}
				});

			}
		});

	}

	/**
	 * A non-executable item only updates the description, and only when given a real grid index.
	 * Any other item is confirmed with a toast, reported to the caller in the extra shop.item.id,
	 * and ends the activity.
	 */
	private void itemClicked(final TextView textView, final ShopItemEntity shopItem, int index) {
		if (shopItem.isNotExecutable()) {
			// items that can't be used only show their description
			if (index != -1) {
				showItemDescription(index);
			}
			return;
		}

		// one of our items will be used
		textView.setText("");
		MrXToast.makeMrXText(getBaseContext(), getResources().getString(R.string.shopItem_Bought, shopItem.getName()), Toast.LENGTH_SHORT)
				.show();

		// return to the calling activity and tell the chosen item's id
		Intent intent = new Intent();
		intent.putExtra("shop.item.id", shopItem.getId());
		setTestableResult(RESULT_OK, intent);

		finish();
	}

	@Override
	public void onStart() {
		super.onStart();
	};

	@Override
	protected void onResume() {
		super.onResume();
		// Binds only when not already connected; connecting fires onConnectedToService and with it
		// a full reload.
		if (serviceHandler != null && serviceHandler.getService() == null) {
			serviceHandler.bindService();
		}
		// Rebuilds the adapter on each resume from the current shopItems, once onCreate has set
		// mGridView.
		if (mGridView != null) {
			SyGoLog.v(TAG, Thread.currentThread().getName() + " posting on " + shopWorkHandler.getLooper().getThread().getName());
			shopWorkHandler.post(updateImageAdapter);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Unbinds only a live connection; onResume binds again when the activity returns.
		if (serviceHandler != null && serviceHandler.getService() != null) {
			serviceHandler.unbindService();
		}
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Ends the worker loop; tasks still queued are dropped.
		shopWorkerThread.getLooper().quit();
	}

	private void updateShopItems(int updateFlags) {
		// Bitmask test: a flag such as BLIND_STATUS_CHANGED on its own leaves the grid unchanged.
		if ((updateFlags & IServiceCallback.SHOP_ITEMS_CHANGED) > 0) {
			shopWorkHandler.post(new Runnable() {
				@Override
				public void run() {
					SyGoLog.v(TAG, "Updating Shop items...");
					// Takes a copy of the service's items so every lookup below sees one snapshot.
					final Map<String, ShopItemEntity> myShopItems = new HashMap<String, ShopItemEntity>(serviceHandler.getService()
							.getShopItems());
					List<String> changedShopItems;
					if (!reloadShopItems) {
						changedShopItems = serviceHandler.getService().getChangedShopItems();
					}
					else {
						// Example: the service holds a and b and the grid shows b and c. The list
						// becomes a, b, b, c, so a and b are stored, c is removed, and the second
						// b just repeats the same put.
						changedShopItems = new ArrayList<String>(myShopItems.keySet());
						// shown items the service no longer has are removed below
						changedShopItems.addAll(shopItems.keySet());
						reloadShopItems = false;
					}
					for (final String id : changedShopItems) {
						final ShopItemEntity shopItem = myShopItems.get(id);
						// delete the item from the list
						if (shopItem == null) {
							shopItems.remove(id);
						}
						// add it, downloading its image first if missing
						else {
							// An item whose image is already available goes in at once. Otherwise
							// it appears only after its download succeeds, and each success calls
							// updateView again; a failed download leaves the item out and is only
							// logged.
							if (shopItem.getBitmap(InventoryActivity.this) != null) {
								shopItems.put(id, shopItem);
							}
							else {
								SyGoLog.d(TAG, "Scheduling delayed download");
								if (serviceHandler != null && serviceHandler.getService() != null)
									callback.gameStateChanged(serviceHandler.getService().getState());
								DownloadManager.getInstance().downloadFromServer(shopItem.getFilename(), new DownloadManager.DownloadRunnable() {
									@Override
									public void run() {
										if (success()) {
											shopItems.put(id, shopItem);
											updateView();
										}
										else {
											SyGoLog.w(TAG, "Failed to download " + shopItem.getFilename());
										}
									}
								});
							}
						}
					}
					SyGoLog.v(TAG, Thread.currentThread().getName() + " posting on " + shopWorkHandler.getLooper().getThread().getName());
					SyGoLog.v(TAG, Thread.currentThread().getName() + "is creating a new Adapter...");
					// Redraws once after all immediate puts and removals; pending downloads redraw
					// again when they finish.
					updateView();
					SyGoLog.v(TAG, "Shop items updated!");
				}
			});
		}
	}

	/**
	 * Can be called from the worker or from download callbacks, because all view work is posted to
	 * the UI thread. With no items it shows the no_shop_items text instead of the instructions.
	 */
	private void updateView() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (shopItems.size() == 0) {
					mDescriptionView.setText(getResources().getString(R.string.no_shop_items));
				}
				else {
					mDescriptionView.setText(R.string.shop_instructions);
				}
				// A new adapter makes the grid recount shopItems and read every position again.
				mGridView.setAdapter(new TextViewAdapter(InventoryActivity.this));
				// make sure the first element is selected to display
				// the description
				mGridView.setSelection(0);
			}
		});
	}

	/**
	 * Posted to the worker on resume, then handed straight back to the UI thread to rebuild the
	 * adapter without changing items or selection.
	 */
	private Runnable updateImageAdapter = new Runnable() {
		@Override
		public void run() {
			SyGoLog.v(TAG, Thread.currentThread().getName() + "is creating a new Adapter...");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mGridView.setAdapter(new TextViewAdapter(InventoryActivity.this));
				}
			});
		}
	};

	/**
	 * Works over the live shopItems map: count and positions follow the map at the moment the grid
	 * asks, so a position stays stable only while the map does.
	 */
	private class TextViewAdapter extends BaseAdapter {

		private Context mContext;

		public TextViewAdapter(Context c) {
			mContext = c;
		}

		@Override
		public int getCount() {
			return shopItems.size();
		}

		@Override
		public Object getItem(int position) {
			// Copies the values into an array on every call, in the same order getView uses, so a
			// position resolves to the same item in both.
			return shopItems.values().toArray()[position];
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// get the ShopItemEntity at the given position
			ShopItemEntity[] shopItemsValues = new ShopItemEntity[shopItems.size()];
			shopItems.values().toArray(shopItemsValues);
			final ShopItemEntity shopItem = shopItemsValues[position];

			// if we don't have a view, generate one
			final TextView textView;
			// A reused view keeps the size, text size and typeface set here. Tag, text, colour and
			// listeners are reset below, and the background only when a bitmap exists.
			if (convertView == null) {
				textView = new TextView(mContext);
				int dpSize = Utils.dpToPixels(InventoryActivity.this, 45f);
				textView.setLayoutParams(new AbsListView.LayoutParams(dpSize, dpSize));
				textView.setTextSize(20f);
				textView.setTypeface(Typeface.DEFAULT_BOLD);
			}
			else {
				textView = (TextView) convertView;
			}

			textView.setTag(shopItem);

			if (shopItem.getBitmap(mContext) != null) {
				textView.setBackgroundDrawable(new BitmapDrawable(shopItem.getBitmap(mContext)));
			}

			// set item count for TextView
			long itemCount = shopItem.getQuantity();
			// Example colours: quantity 0 is red, 1 is yellow, and any other value is green.
			textView.setText(itemCount + "");

			// colorize quantities
			if (itemCount == 0)
				textView.setTextColor(Color.RED);
			else if (itemCount == 1)
				textView.setTextColor(Color.YELLOW);
			else
				textView.setTextColor(Color.GREEN);

			// This click passes the real position, so a non-executable item shows its description
			// here.
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					itemClicked(textView, shopItem, position);
				}
			});

			// Returns false, so the long press stays unconsumed after the description is shown.
			textView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					showItemDescription(position);
					return false;
				}
			});

			return textView;
		}
	}

}
