/*
 * Shows a full-screen popup with a close button and a paged grid of business entries, one for each
 * BusinessStruct in BusinessStructManager except the ZNRZ and ATTENDANCE keys. The constructor
 * inflates the content and starts a timer that, 600 ms later, sends a message to dismissHandler,
 * whose handleMessage runs loadItems. loadItems encodes each entry as "name$key$icon" and hands
 * the list to a GridPageAdapter, which builds one BusinessAdapter per page. Each cell splits those
 * three parts again, and tapping a cell saves a new form for its key and closes the popup 800 ms
 * later.
 */
package com.zallabex.zmnmodule.activity.popup;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zallabex.zmnmodule.R;
import com.zallabex.zmnmodule.activity.XHMainActivity;
import com.zallabex.zmnmodule.bean.BusinessContentBean;
import com.zallabex.zmnmodule.bean.BusinessStruct;
import com.zallabex.zmnmodule.helper.config.AppConfig;
import com.zallabex.zmnmodule.log.drawable.ColorDrawables;
import com.zallabex.zmnmodule.manager.business.BusinessStructManager;
import com.zallabex.zmnmodule.utils.weight.FormSaveHelper;
import com.zallabex.zmnmodule.utils.weight.gridviewpager.GridPageAdapter;
import com.zallabex.zmnmodule.utils.weight.gridviewpager.GridViewPager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AddMenuPopup extends PopupWindow implements View.OnClickListener {
	private Context context;
	private View anchorView;
	/**
	 * Shared by every instance: 5 columns by 2 rows puts up to 10 entries on each grid page.
	 */
	public static int pageColumns = 5;
	public static int pageRows = 2;
	private Handler handler = new Handler();

	private ImageView closeButton;
	
	GridViewPager pager;
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the popup, so
	 * loadItems runs there and not on the Timer's thread.
	 */
	Handler dismissHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loadItems(contentView);
		}
	};



	public AddMenuPopup(Context context, View anchorView) {
		this.context = context;
		this.anchorView = anchorView;
		setAnimationStyle(R.style.popwin_anim_style);
		setupContent();
	}

	@Override
	public void setOnDismissListener(OnDismissListener onDismissListener) {

	}

	/**
	 * Requires context to be an XHMainActivity; after closing, it switches that activity to its
	 * map tab.
	 */
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.fragment_add_close){
			dismiss();
			XHMainActivity acty = (XHMainActivity) context;
			acty.showMapTab();
		}
	}

	private void setupContent() {
		// The popup is sized to the whole display in pixels; context must be an Activity for this
		// cast.
		ScreenMetrics screen = new ScreenMetrics((Activity) context);
		setWidth(screen.getWidth());
		setHeight(screen.getHeight());
		LayoutInflater inflater = LayoutInflater.from(context);

		contentView = inflater.inflate(R.layout.fragment_add, null);
		closeButton = (ImageView)contentView.findViewById(R.id.fragment_add_close);
		closeButton.setOnClickListener(this);
		setContentView(contentView);
		// One-shot: the task cancels its own timer after sending a single message, so loadItems
		// runs once per popup.
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			public void run() {
				Message msg = dismissHandler.obtainMessage();
				msg.sendToTarget();
				timer.cancel();
			}
		}, 600);
	}

	View contentView;

	/**
	 * View holder kept in each cell's tag, so recycled cells skip the findViewById lookups.
	 */
	class ItemHolder {
		ImageView icon;
		TextView label;
		LinearLayout container;
	}

	class BusinessAdapter extends BaseAdapter {
		private List<String> items = new ArrayList<String>();
		private Context context;

		public BusinessAdapter(Context context, List<String> items) {
			super();
			toBusinessList(BusinessStructManager.getInstance().getStructMap());
			this.context = context;
			this.items = items;
		}

		/**
		 * Collects the map's values in the order its keys iterate.
		 */
		public List<BusinessStruct> toBusinessList(
				Map<String, BusinessStruct> map) {
			List<BusinessStruct> list = new ArrayList<BusinessStruct>();
			Iterator<String> it = map.keySet().iterator();
			while (it.hasNext()) {
				String key = it.next();
				list.add(map.get(key));
			}
			return list;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		String bk = "";
		@SuppressLint("NewApi")
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ItemHolder h = null;
			View view = convertView;
			// A cell is inflated only once; its icon, click handler, label and background are
			// bound again below for every position.
			if (view == null) {
				h = new ItemHolder();
				view = LayoutInflater.from(context).inflate(
						R.layout.a_gridview_item, null);
				h.icon = (ImageView) view.findViewById(R.id.btn_gv_item);
				h.label = (TextView) view
						.findViewById(R.id.btn_gv_item_text);
				h.container = (LinearLayout) view
						.findViewById(R.id.add_event_item);
				h.icon.setFocusable(false);
				view.setTag(h);
			} else {
				h = (ItemHolder) view.getTag();
			}

				if (items.get(position).contains("我的日志")) {
					h.icon.setImageDrawable(context.getResources().getDrawable(
							R.drawable.business_log));
					h.container.setBackground(ColorDrawables.createGradient(
							"#82d166", "#588f46"));
				} else {
					// The third "$" part is an icon path relative to the app root path; a file
					// that can't be decoded gets the placeholder drawable.
					String bitmapPath = com.calvira.dradavo.util.AppSettings.getInstance().getRootPath() + items.get(position).split("\\$")[2];
					BitmapFactory fa = new BitmapFactory();
					Bitmap bitmap = fa.decodeFile(bitmapPath);
					if (bitmap != null) {
						// Scales the bitmap so its height matches the drawable now in the
						// ImageView, keeping the aspect ratio: a 96px-high drawable and a
						// 192px-high bitmap give scale 0.5, so 192 becomes 96.
						float scale = (float) h.icon.getDrawable()
								.getIntrinsicHeight() / bitmap.getHeight();
						float scaleWidth=scale,scaleHeight=scale;

						Matrix m = new Matrix();
						m.postScale(scaleWidth, scaleHeight);// 长和宽放大缩小的比例
						Bitmap resizeBmp = Bitmap.createBitmap(bitmap, 0, 0,
								bitmap.getWidth(), bitmap.getHeight(), m, true);
						h.icon.setImageBitmap(resizeBmp);
					} else {
						h.icon.setImageDrawable(context.getResources()
								.getDrawable(R.drawable.test));
					}
				}
				h.container.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						bk = "";
						// The second "$" part is the business key; "add" and the empty bk go to
						// FormSaveHelper, and the popup closes 800 ms later.
						String key = items.get(position).split("\\$")[1];
						BusinessContentBean content = new BusinessContentBean();
						content.setBnusinessKey(key);
						FormSaveHelper.saveFormWithAddress(AddMenuPopup.this.context, content, "add", bk);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								dismiss();
							}
						}, 800);
					}
				});
			h.label.setText(items.get(position).split("\\$")[0]);
			try {
                String color = ((BusinessStruct) BusinessStructManager.getInstance().getStructMap()
                        .get(items.get(position).split("\\$")[1])).getColor();

				// A color value "c1,c2" becomes a two-stop gradient. Without a comma, every cell
				// except position 0 gets the default blue gradient, and position 0 (the first item
				// of the list given to this adapter) keeps its current background. Exceptions,
				// such as a key missing from the map, are printed and leave the background
				// unchanged.
				if (color == null || color.equals("") || !color.contains(",")) {
					if (position != 0) {
						h.container.setBackground(ColorDrawables
								.createGradient("#2894FF", "#71C8FF"));
					}

					
				} else {
					String c1 = color.split(",")[0];
					String c2 = color.split(",")[1];
					h.container.setBackground(ColorDrawables.createGradient(c1,
							c2));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return view;
		}
	}

	/**
	 * Grows with each loadItems call, which appends without clearing.
	 */
	List<String> itemNames = new ArrayList<String>();
	private void loadItems(View parent) {

			
		Map bm = BusinessStructManager.getInstance().getStructMap();
		for (Object k : bm.keySet()) {
			if(k.toString().equalsIgnoreCase("ZNRZ")){
				continue;
			}
			if(k.toString().equalsIgnoreCase("ATTENDANCE")){
				continue;
			}
			itemNames.add(((BusinessStruct) (bm.get(k))).getName() + "$"
					+ ((BusinessStruct) (bm.get(k))).getKey() + "$"
					+ ((BusinessStruct) (bm.get(k))).getIcon());
		}

		pager = (GridViewPager) parent.findViewById(R.id.myviewpager);
		Animation showAnimation = AnimationUtils.loadAnimation(context,
				R.anim.popup_show);
		pager.setAnimation(showAnimation);

		// GridPageAdapter splits itemNames by pageColumns and pageRows and asks createAdapter for
		// each page's slice. The grid-level onItemClick does nothing because each cell sets its
		// own click listener.
		pager.setDataAdapter(
				new GridPageAdapter<String>(itemNames,
						pageColumns, pageRows) {
					@Override
					public BaseAdapter createAdapter(List<String> pagedItems, int offset) {
						return new BusinessAdapter(context.getApplicationContext(),
								pagedItems);
					}

					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id, int objId) {

					}

				}, parent);
	}

	/**
	 * Places the full-size popup at the top of the anchor's window with no offset.
	 */
	public void showAtAnchor() {
		showAtLocation(anchorView, Gravity.TOP, 0, 0);
	}

}
