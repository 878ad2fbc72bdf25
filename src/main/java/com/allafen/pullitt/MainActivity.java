/*
 * Builds the whole tab screen in one pass once the device is online: for each of the five tabs it
 * makes a title bar, then the content views that read feeds under feedBaseUrl, then hooks that
 * build the next screen inside whichever activity an item opens. Order matters, because
 * getTitleBarView replaces titleBarView and the views made right after it take that bar's options.
 * addTab and addSegment only register listeners; nothing is shown until tabsView.init opens a tab.
 * Each opening sets activeTabNr or activeSegmentNr and resets titleBarView to the opened tab's
 * bar.
 */
package com.allafen.pullitt;

import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.allafen.pullitt.app.Application;
import com.allafen.pullitt.app.Toolbox;
import com.allafen.pullitt.layout.HorizontalListView;
import com.allafen.pullitt.layout.IPhoneSegmentedController;
import com.allafen.pullitt.layout.PullToRefreshListView;
import com.allafen.pullitt.views.BaseContentView;
import com.allafen.pullitt.views.BaseView;
import com.allafen.pullitt.views.basic.TabsSegmentedControllerView;
import com.allafen.pullitt.views.basic.TabsSegmentedControllerViewTab;
import com.allafen.pullitt.views.basic.TabsView;
import com.allafen.pullitt.views.basic.TabsViewTab;
import com.allafen.pullitt.views.basic.TitleBarView;
import com.allafen.pullitt.views.content.DetailView;
import com.allafen.pullitt.views.content.WebView;
import com.allafen.pullitt.views.list.GalleryDetailView;
import com.allafen.pullitt.views.list.GalleryView;
import com.allafen.pullitt.views.list.SliderView;
import com.allafen.pullitt.views.list.TableView;

/**
 * The app's start. It builds the five tabs from R.layout.main, registers the screens that the
 * elements' bodies open in DetailActivity and opens the active tab.
 */
public class MainActivity extends BaseActivity {
	
	/**
	 * Read from the string resource on each run and used for every feed URL here; the detail
	 * callbacks read it from this instance when they fire, not when they are registered.
	 */
	protected String feedBaseUrl;
	
	@Override
	protected void run(final BaseActivity context) {
		
		// Offline: nothing is built; Retry runs the start again.
		if (!Toolbox.getIsDeviceOnline(context)) {
			// The Retry runnable calls run again with the same context, so the online check
			// repeats and the build only starts once it passes.
			Toolbox.showDeviceOfflineDialog(context, new Runnable() {
				public void run() {
					MainActivity.this.run(context);
				}
			});
			return;
		}
		
		deviceView = (LinearLayout)findViewById(R.id.DeviceLayout_0);
		deviceView.setVisibility(View.VISIBLE);
		// The background resource is stored on the Application object, which outlives this
		// activity, before it is applied here.
		Application app = (Application)getApplicationContext();
		app.deviceBackgroundImageResId = R.drawable.back_1;
		initBackgroundImage(this, app.deviceBackgroundImageResId);
		
		// Must exist before the first addTab, which adds each tab to this view's member and layout
		// lists.
		tabsView = new TabsView(this);
		// Must be read before the first getTitleBarView, which copies it into the
		// contentFeedSettings--feedBaseURL option of every bar.
		feedBaseUrl = getString(R.string.feed_base_url);
		
		// News: headline slider above the news table.
		TitleBarView titleBar = getTitleBarView(R.id.TitleBarView_0, "News");
		SliderView slider = new SliderView(this, (HorizontalListView)findViewById(R.id.SliderView_0), feedBaseUrl + "/headlines.xml")
			.setOption("tableHeadlineLabelAlign", "bottom");
		// All option values are strings, numbers and flags included, such as "10" and "true".
		TableView news = new TableView(this, (PullToRefreshListView)findViewById(R.id.TableView_0), feedBaseUrl + "/news.xml")
			.setOption("tableCellStyle", "UITableViewCellStyleSubtitle")
			.setOption("tableCellThumbView", "imageView")
			.setOption("tableCellThumbEdgeSize", "8,8")
			.setOption("tableCellAccessory", "UITableViewCellAccessoryDisclosureIndicator")
			.setOption("tableCellAccessoryDisclosureIndicatorColor", "#999999")
			.setOption("tableStyle", "rounded")
			.setOption("tableSectionHeader", "true")
			.setOption("tableSectionHeaderTarget", "category")
			.setOption("tableFeedSettings--feedGetNumberOfRows", "10")
			.setOption("tableSearch", "true")
			.setOption("tableSearchVisibleOnLoad", "true")
			.setOption("tableViewPullToRefresh", "true")
			.setOption("tableCanMakeSelection", "true");
		// A null controller means the listed views, slider first and then the table, are shown
		// directly each time this tab opens.
		addTab(0, "News", R.drawable.tabsview_tab_tab_home, R.id.TabLayout_0, titleBar, null, slider, news);
		// Each listener is keyed by a view of this screen and receives the activity that opens the
		// item; the view it builds is looked up in that activity, not in this one.
		slider.setOnOpenDetailActivityListener(findViewById(R.id.SliderView_0), new BaseContentView.OnOpenDetailActivityListener() {
			public void onOpenDetailActivity(BaseActivity activity) {
				getDetailView(activity, R.id.DetailView_0, "<h1>[title]</h1><img src=\"[image64]\" width=\"100%\"><p>[summary]</p>").onShow();
			}
		});
		news.setOnOpenDetailActivityListener(findViewById(R.id.TableView_0), new BaseContentView.OnOpenDetailActivityListener() {
			public void onOpenDetailActivity(BaseActivity activity) {
				getDetailView(activity, R.id.DetailView_1, "<h1>[title]</h1><p><i>[category]</i></p>[description]").onShow();
			}
		});
		// The second listener on the news table is keyed by the detail view, so it chains on: row,
		// then DetailView_1, then a web view whose URL comes from the opening activity's
		// parentViewOptions.
		news.setOnOpenDetailActivityListener(findViewById(R.id.DetailView_1), new BaseContentView.OnOpenDetailActivityListener() {
			public void onOpenDetailActivity(BaseActivity activity) {
				new WebView(activity, (LinearLayout)activity.findViewById(R.id.DetailView_2), activity.parentViewOptions.get("contentFeedSettings--feedURLForContentItem")).onShow();
			}
		});
		
		// Info: an on-device page and the website.
		titleBar = getTitleBarView(R.id.TitleBarView_1, "Info");
		TabsSegmentedControllerView info = new TabsSegmentedControllerView(this, (IPhoneSegmentedController)findViewById(R.id.TabsSegmentedController_0));
		// Given the bare base URL with no feed path; the contentOnDeviceNamed option names the
		// on-device page.
		addSegment(info, 0, "About", R.id.TabsSegmentedController_0_Tab_0, new DetailView(this, (LinearLayout)findViewById(R.id.DetailView_3), feedBaseUrl)
			.setOption("contentOnDeviceNamed", "detail"));
		addSegment(info, 1, "Website", R.id.TabsSegmentedController_0_Tab_1, new WebView(this, (LinearLayout)findViewById(R.id.DetailView_4), feedBaseUrl + "/website.html"));
		// No views are listed because the controller shows the views of whichever segment opens.
		addTab(1, "Info", R.drawable.tabsview_tab_tab_info, R.id.TabLayout_1, titleBar, info);
		
		// Photos: the gallery and the agenda.
		titleBar = getTitleBarView(R.id.TitleBarView_2, "Photos");
		TabsSegmentedControllerView photos = new TabsSegmentedControllerView(this, (IPhoneSegmentedController)findViewById(R.id.TabsSegmentedController_1));
		GalleryView gallery = new GalleryView(this, (GridView)findViewById(R.id.GalleryView_0), feedBaseUrl + "/gallery.xml")
			.setOption("galleryNumberOfItemsPerRow", "3")
			.setOption("galleryImageReact", "true");
		addSegment(photos, 0, "Photos", R.id.TabsSegmentedController_1_Tab_0, gallery);
		TableView agenda = new TableView(this, (PullToRefreshListView)findViewById(R.id.TableView_1), feedBaseUrl + "/events.xml")
			.setOption("tableCellStyle", "UITableViewCellStyleSubtitle")
			.setOption("tableCellDetailLabelTarget", "lokatie")
			.setOption("tableCellhideThumb", "true")
			.setOption("tableCanMakeSelection", "true")
			.setOption("tableFeedSettings--feedDateFormat", "EEE, dd MMM yyyy HH:mm:ss Z");
		addSegment(photos, 1, "Agenda", R.id.TabsSegmentedController_1_Tab_1, agenda);
		addTab(2, "Photos", R.drawable.tabsview_tab_star, R.id.TabLayout_2, titleBar, photos);
		gallery.setOnOpenDetailActivityListener(findViewById(R.id.GalleryView_0), new BaseContentView.OnOpenDetailActivityListener() {
			public void onOpenDetailActivity(BaseActivity activity) {
				new GalleryDetailView(activity, (HorizontalListView)activity.findViewById(R.id.GalleryDetailView_0), feedBaseUrl + "/gallery.xml").onShow();
			}
		});
		agenda.setOnOpenDetailActivityListener(findViewById(R.id.TableView_1), new BaseContentView.OnOpenDetailActivityListener() {
			public void onOpenDetailActivity(BaseActivity activity) {
				getDetailView(activity, R.id.DetailView_5, "<h1>[title]</h1><p>[lokatie]</p><p>[description]</p>"
					+ "<p><a href=\"event:add\">Add to calendar</a></p><p><a href=\"[vcard]\">Add the organiser to your contacts</a></p>").onShow();
			}
		});
		
		// Radio: the podcast with the stream player.
		titleBar = getTitleBarView(R.id.TitleBarView_3, "Radio");
		TableView radio = new TableView(this, (PullToRefreshListView)findViewById(R.id.TableView_2), feedBaseUrl + "/podcast.xml")
			.setOption("tableCellStyle", "UITableViewCellStyleSubtitle")
			.setOption("tableCellDetailLabelTarget", "description")
			.setOption("tableCellhideThumb", "true")
			.setOption("tableUseStreamPlayer", "true");
		// No open-detail listener is registered for the radio table.
		addTab(3, "Radio", R.drawable.tabsview_tab_magnifyingglass, R.id.TabLayout_3, titleBar, null, radio);
		
		// Nearby: places near the device, each with a child feed.
		titleBar = getTitleBarView(R.id.TitleBarView_4, "Nearby");
		// The only table here that has feedSendGPSData set to true.
		TableView nearby = new TableView(this, (PullToRefreshListView)findViewById(R.id.TableView_3), feedBaseUrl + "/places.xml")
			.setOption("tableCanMakeSelection", "true")
			.setOption("tableCellhideThumb", "true")
			.setOption("contentFeedSettings--feedSendGPSData", "true");
		addTab(4, "Nearby", R.drawable.tabsview_tab_tab_gps, R.id.TabLayout_4, titleBar, null, nearby);
		nearby.setOnOpenDetailActivityListener(findViewById(R.id.TableView_3), new BaseContentView.OnOpenDetailActivityListener() {
			public void onOpenDetailActivity(BaseActivity activity) {
				// The child list reuses places.xml but with feedHasParent set and GPS sending off;
				// it is built anew in the opening activity every time a place is opened.
				new TableView(activity, (PullToRefreshListView)activity.findViewById(R.id.TableView_4), feedBaseUrl + "/places.xml")
					.setOption("tableFeedSettings--feedHasParent", "true")
					.setOption("contentFeedSettings--feedSendGPSData", "false")
					.onShow();
			}
		});
		// Keyed by the child list's view, so a second level of selection opens the place's detail
		// page in DetailView_6.
		nearby.setOnOpenDetailActivityListener(findViewById(R.id.TableView_4), new BaseContentView.OnOpenDetailActivityListener() {
			public void onOpenDetailActivity(BaseActivity activity) {
				getDetailView(activity, R.id.DetailView_6, "<h1>[title]</h1><p>[description]</p>").onShow();
			}
		});
		
		// All five tabs must be added before init, which opens tab activeTabNr; each tab's opening
		// updates that number.
		onBeforeInitTabsView(tabsView);
		tabsView.init(activeTabNr);
	}
	
	/**
	 * The tab's title bar, which also carries the options that every view of the tab starts with.
	 * It becomes the activity's title bar so that the views built next copy its options.
	 */
	protected TitleBarView getTitleBarView(int titleBarId, String title) {
		// Assigning the field is the point: the views built next read their options from it, and
		// addTab later sets it back to this bar whenever the tab opens.
		titleBarView = new TitleBarView(this, (LinearLayout)findViewById(titleBarId))
			.setOption("pageNavigationBarTitle", title)
			.setOption("pageNavigationBarTitleLabelSettings--labelTextColor", "#FFFFFF")
			.setOption("pageNavigationBarTitleLabelSettings--labelTextAlignment", "center")
			.setOption("contentFeedSettings--feedBaseURL", feedBaseUrl)
			.setOption("contentCSSNamed", "detailstyle")
			.setOption("contentShareButton", "true")
			.setOption("tableStyle", "normal")
			.setOption("tableCellBackgroundColor", "#F2F2F2")
			.setOption("tableCellTextLabelSettings--labelTextColor", "#222222")
			.setOption("tableCellDetailLabelSettings--labelTextColor", "#666666")
			.setOption("tableSectionHeaderLabelSettings--labelTextColor", "#FFFFFF")
			.setOption("tableHeadlineLabelAlign", "bottom")
			.setOption("tableHeadlineBackgroundColor", "#000000")
			.setOption("tableHeadlineLabelColor", "#99000000")
			.setOption("tableHeadlineLabelSettings--labelTextColor", "#FFFFFF")
			.setOption("galleryBackgroundColor", "#000000")
			.setOption("galleryImageTextBackgroundColor", "#CC000000")
			.setOption("galleryImageTextLabelSettings--labelTextColor", "#FFFFFF");
		return titleBarView;
	}
	
	/**
	 * The detail page of the selected item, drawn through the given template.
	 */
	protected DetailView getDetailView(BaseActivity activity, int detailViewId, String contentFormat) {
		// A new view is built on each open, in the given activity; every template reuses the same
		// base URL and only contentFormat differs.
		return new DetailView(activity, (LinearLayout)activity.findViewById(detailViewId), feedBaseUrl)
			.setOption("contentFormat", contentFormat);
	}
	
	/**
	 * Opening the tab shows its title bar, then its views, or the active segment of its segmented
	 * controller (the first one when the tab has fewer segments).
	 */
	protected void addTab(final int tabNr, String label, int iconResId, int tabLayoutId, final TitleBarView titleBar, final TabsSegmentedControllerView segmentedController, final BaseView... views) {
		tabsView.add(new TabsViewTab(tabsView.tabMembers, tabsView.tabLayouts, tabNr, label, iconResId, (RelativeLayout)findViewById(tabLayoutId), new TabsViewTab.Listener() {
			public void onTabOpen() {
				// The captured tabNr is stored so that a later init(activeTabNr) reopens this tab.
				activeTabNr = tabNr;
				// Without this, titleBarView would still be the Nearby bar, the last one made by
				// run.
				titleBarView = titleBar;
				titleBar.onShow();
				if (segmentedController == null) {
					for (BaseView view : views) {
						view.onShow();
					}
				}
				else {
					onBeforeInitSegmentedControllerView(segmentedController);
					// activeSegmentNr is shared by every controller, so the segment chosen in one
					// tab is tried in the next: after Agenda (1) in Photos, Info opens at Website
					// (1) since it has two segments; a controller with only one segment would fall
					// back to 0.
					segmentedController.init(activeSegmentNr < segmentedController.segmentedControllerTabs.size() ? activeSegmentNr : 0);
				}
			}
			public void onTabClose() {
			}
		}));
	}
	
	/**
	 * Registers one segment of a controller; opening it records segmentNr and shows its views in
	 * the given order.
	 */
	protected void addSegment(TabsSegmentedControllerView segmentedController, final int segmentNr, String label, int segmentLayoutId, final BaseView... views) {
		segmentedController.add(new TabsSegmentedControllerViewTab(segmentedController.segmentedControllerTabMembers, segmentedController.segmentedControllerLayouts, segmentNr, label, (LinearLayout)findViewById(segmentLayoutId), new TabsSegmentedControllerViewTab.Listener() {
			public void onTabOpen() {
				// Recorded before the views show, so the next opening of any controller in addTab
				// starts from this segment.
				activeSegmentNr = segmentNr;
				for (BaseView view : views) {
					view.onShow();
				}
			}
			public void onTabClose() {
			}
		}));
	}
	
}
