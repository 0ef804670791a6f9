/*
 * Lays out the visible items of an Android Menu as a grid of icon-and-title cells and runs the
 * chosen item when a cell is tapped. The caller sets the menu, and optionally the activity, before
 * calling buildItems. buildItems rebuilds every child view: a top padding image, then a panel of
 * one or two row layouts with divider images between them. markItem records ids that should carry
 * a marker; buildItems turns those ids into MenuItemSlot positions, and dispatchDraw paints the
 * marker bitmap over those cells. The bitmap is loaded on attach and recycled on detach.
 */
package com.ixrolia.app.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixrolia.app.R;
import com.ixrolia.app.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

public class CustomIconMenuView extends LinearLayout implements View.OnClickListener {
    public Menu menu;
	/**
	 * Grid positions of the marked items found by the last buildItems; each build clears and
	 * refills it, and dispatchDraw reads it.
	 */
	private ArrayList<MenuItemSlot> markedSlots;
	/**
	 * Raw list of marked menu item ids as Integer values; buildItems matches each visible item's
	 * id against it with contains.
	 */
	List markedItemIds = createList();;
	/**
	 * rowCount and columnCount stay -1 until buildItems runs. dispatchDraw divides by them only
	 * for entries in markedSlots, and only buildItems adds those entries.
	 */
	private int rowCount = -1;
	private int columnCount = -1;
	/**
	 * Number of empty cells, all placed at the end of the first row, so that every later row stays
	 * full.
	 */
	private int vacantSlots = 0;
	/**
	 * Null while detached; dispatchDraw skips markers when it is null or recycled.
	 */
	private Bitmap markerBitmap = null;
	private Activity activity;
	private Context hostContext;

    public CustomIconMenuView(Context context) {
        this(context, null);
    }

    public CustomIconMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markedSlots = new ArrayList<MenuItemSlot>();
        setOrientation(LinearLayout.VERTICAL);
        // The width is fixed to the screen width at construction, and the height wraps the rows.
        setLayoutParams(new ViewGroup.LayoutParams(AppUtils.getScreenWidth(context), ViewGroup.LayoutParams.WRAP_CONTENT));
        hostContext = context;
    }
    public void setMenu(Menu menu) {
        this.menu = menu;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

	/**
	 * menu must be set first, since this reads menu.size(). Calling it again discards the old
	 * views and slots and rebuilds from the items that are visible now.
	 */
	public void buildItems() {
		// get no. of visible items
		ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible())
				menuItems.add(item);
		}

        // rearrange minimum 1 row and maximum 2 rows.
        // if items < 4, determine only one row.
        // else determine two rows and equal distribution.
        // maximum columns set to 4.
        int rowCount, colCount;
        // Example: 3 items give 1 row of 3 columns, and 5 items give (5 + 1) / 2 = 3 columns in 2
        // rows. Zero items give one row with no columns, so only an empty row layout is added.
        if (menuItems.size() <= 3) {
            colCount = menuItems.size();
            rowCount = 1;
        } else {
            colCount = (menuItems.size() + 1) / 2;
            // With 9 or more items the cap leaves fewer cells than items. For 10 items vacantSlots
            // becomes 4 - 10 % 4 = 2, so only items 0 to 5 are placed.
            colCount = Math.min(colCount, 4);
            rowCount = 2;
        }

        // Old cells are removed before the new counts are stored, so dispatchDraw never pairs new
        // counts with stale cells.
        removeAllViews();
        this.rowCount = rowCount;
        this.columnCount = colCount;

        // for drawing only.
        Bitmap cellDividerImg = AppUtils.loadBitmap(hostContext, R.drawable.lxb_menuexp_celldivider);
        Bitmap rowDividerImg = AppUtils.loadBitmap(hostContext, R.drawable.lxb_menuexp_rowdivider);

        // Slots from the previous build are dropped; the loop below adds one slot for each marked
        // item it places.
        markedSlots.clear();


        // top padding
        {
            ImageView topPadding = new ImageView(getContext());
            topPadding.setBackgroundResource(R.drawable.lxb_menuexp_bg_uppadding);
            addView(topPadding, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundResource((rowCount == 1) ? R.drawable.lxb_menuexp_bg_onerow
                : R.drawable.lxb_menuexp_bg_tworow);
        {
            LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f);
            addView(panel, panelParams);
        }
        panel.setPadding(0, 0, 0, 0);
        // Example: 5 items in 3 columns leave 3 - 5 % 3 = 1 vacant cell. Row 0 shows items 0 and
        // 1, and row 1 shows items 2 to 4. When the items fill the rows exactly, the result equals
        // colCount and is reset to 0.
        vacantSlots = (colCount == 0) ? 0 : colCount - (menuItems.size() % colCount);
        if (vacantSlots == colCount)
            vacantSlots = 0;
        for (int row = 0; row < rowCount; ++row) {
            LinearLayout rowPanel = new LinearLayout(getContext());
            rowPanel.setOrientation(LinearLayout.HORIZONTAL);
            panel.addView(rowPanel, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1.0f));
            for (int col = 0; col < colCount; ++col) {
                int index = 0;
                // Row 0 uses only its first colCount - vacantSlots columns. Later rows subtract
                // vacantSlots so that their indices continue right after row 0's last item.
                if (row == 0) {
                    // skip vacants in first row.
                    if (col+vacantSlots < colCount)
                        index = col;
                    else
                        continue;   // skip vacant positions.
                } else
                    index = row * colCount + col - vacantSlots;
                // Stops the row once the items run out. Only the cells within the capped grid are
                // ever filled.
                if (index >= menuItems.size())
                    break;

                // create menu item
                MenuItem menuItem = menuItems.get(index);
                TextView itemView = createItemView(menuItem);
                itemView.setSingleLine();
                itemView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                itemView.setFocusable(true);
                rowPanel.addView(itemView);
                itemView.setBackgroundResource(R.drawable.lxb_menuexp_selector);
                itemView.setPadding(AppUtils.dpToPx(hostContext, 3), AppUtils.dpToPx(hostContext, 8), AppUtils.dpToPx(hostContext, 3), AppUtils.dpToPx(hostContext, 4));

                // The int id is boxed to Integer so that contains compares it with the stored
                // Integer values. The slot keeps the grid column, which dispatchDraw needs.
                if (markedItemIds.contains(menuItem.getItemId()))
                    markedSlots.add(new MenuItemSlot(this, menuItem, row, col));

                // cell divider
                if (col < colCount-1) {
                    // A divider follows every column except the last. In row 0 this includes the
                    // last placed item when vacant columns follow it.
                    ImageView cellDivider = new ImageView(getContext());
                    cellDivider.setImageBitmap(cellDividerImg);
                    rowPanel.addView(cellDivider, LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                }
            } // for
            // row divider
            if (row < rowCount - 1) {
                // Row dividers go only between rows, so a one-row grid has none.
                ImageView rowDivider = new ImageView(getContext());
                rowDivider.setScaleType(ImageView.ScaleType.FIT_XY);
                rowDivider.setImageBitmap(rowDividerImg);
                panel.addView(rowDivider, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            }
        }
        setBackgroundColor(Color.TRANSPARENT);
    }

	/**
	 * Builds a 62dp-high cell with the icon above the title. The MenuItem is stored as the tag,
	 * which onClick reads back, and weight 1 makes the cells of a row share its width equally.
	 */
	private TextView createItemView(MenuItem menuItem) {
        TextView label = new TextView(getContext());
        label.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        label.setText(menuItem.getTitle());
        label.setTextColor(Color.rgb(0xC4, 0xC4, 0xC4));
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        label.setCompoundDrawablesWithIntrinsicBounds(null, menuItem.getIcon(), null, null);
        label.setOnClickListener(this);
        label.setTag(menuItem);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, AppUtils.dpToPx(hostContext, 62), 1.0f);
        label.setLayoutParams(params);
        return label;
    }
	
	private List createList() {
		return new ArrayList();
	}

	/**
	 * Duplicate ids are kept. The marker appears only after the next buildItems, which fills
	 * markedSlots.
	 */
	public void markItem(int menuItemId) {
		markedItemIds.add(Integer.valueOf(menuItemId));
		invalidate();
	}
	
	/**
	 * Casts the parent to View and clears its background and padding, along with this view's
	 * padding, so that the grid fills the host. The marker bitmap is decoded again on every
	 * attach.
	 */
	@Override
	 protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // hack menu container
        View menuContainer = (View)getParent();
        menuContainer.setBackgroundDrawable(null);
        menuContainer.setPadding(0, 0, 0, 0);
        setPadding(0, 0, 0, 0);
        Resources res = getResources();
        markerBitmap = BitmapFactory.decodeResource(res, R.drawable.lxb_menuexp_item_stared);
    }
	
	@Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Recycling and nulling the bitmap makes dispatchDraw skip markers until the view is
        // attached again.
        if (null != markerBitmap && !markerBitmap.isRecycled()) {
            markerBitmap.recycle();
            markerBitmap = null;
        }
    }

	
	@Override
	public void onClick(View view) {
		// Only cells built by createItemView carry a MenuItem tag. The menu, and the options panel
		// when an activity is set, close first; then performIdentifierAction with flags 0 runs the
		// item.
		MenuItem item = (MenuItem) view.getTag();
		if (null != item) {
			menu.close();
            if (activity != null) {
               // close the options panel.
               activity.getWindow().closePanel(Window.FEATURE_OPTIONS_PANEL);
            }
			menu.performIdentifierAction(item.getItemId(), 0);
		}


	}

	@Override 
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// Example: with width 480, 3 columns and 1 vacant cell, row 0 has dx = 480 / 2 = 240. A
		// mark at column 1 is then drawn at x = (int)(240 * 1.55) = 372, a quarter of a row below
		// the row's top.
		int w = getWidth();
		int h = getHeight();
		final int size = markedSlots.size();
		for (int i = 0; i < size; ++i) {
			MenuItemSlot slot = markedSlots.get(i);
			int x = slot.column,
				y = slot.row;
			// Cell size comes from the whole view, so the top padding image shifts markers
			// slightly; the first row's items share the width left by its vacant slots. Zero
			// columns or rows would divide by zero, but then markedSlots is empty.
			final int dx = w / (y == 0 ? columnCount - vacantSlots : columnCount),
					  dy = h / rowCount;
			// save current canvas state
			int saved = canvas.save();
			// draw marked item
			canvas.translate((int)(dx * (x + 0.55)), (int)(dy * (y + 0.25)));
			// Without a loaded bitmap, the canvas is still saved and restored, but nothing is
			// drawn.
			if (null != markerBitmap && !markerBitmap.isRecycled())
				canvas.drawBitmap(markerBitmap, 0, 0, new Paint(Paint.FILTER_BITMAP_FLAG));
			canvas.restoreToCount(saved);
		}
	}


}
