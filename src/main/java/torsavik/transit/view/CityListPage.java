/*
 * Lists every city from a downloaded index and lets the user pick one, fetch its data or delete
 * it. The constructor builds the list from the cached index when one parses, then refreshes the
 * index through RemoteFile, and downloading and finished report progress and the result. update
 * rebuilds the rows whenever the index or the device location changes, and filter narrows them
 * from the search field. A city that is not yet downloaded opens the nested DownloadPage, which
 * fetches its data and switches the app to it.
 */
package torsavik.transit.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import torsavik.transit.R;
import torsavik.transit.model.City;
import torsavik.transit.model.Database;
import torsavik.transit.ui.FindField;
import torsavik.transit.ui.Item;
import torsavik.transit.ui.ItemList;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.Accent;
import torsavik.transit.util.Locate;
import torsavik.transit.util.RemoteFile;
import torsavik.ui.HeaderPane;
import torsavik.ui.IconView;
import torsavik.ui.PopupDialog;
import torsavik.util.LocationClient;

public class CityListPage extends AbstractPage implements View.OnClickListener,
  RemoteFile.Listener, LocationClient.Listener {

  /**
   * Measured once from text sizes 16 and 13 and used as the row height of every city drawn on two
   * lines.
   */
  private final transient int twoLineHeight;
  private IconView backIcon;
  private FindField findField;
  private IconView clearIcon;
  private IconView searchIcon;
  private final ItemList listWidget;
  private LocationClient locate;
  /**
   * One CityItem per city in index order, rebuilt by update; filter only ever shows a subset of
   * it.
   */
  private List<CityItem> items;
  private City.List list;
  private ProgressBar progressBar;
  /**
   * When true, the back icon becomes a clear icon, the nearby city is offered for download
   * automatically and index download errors are shown.
   */
  private final boolean init;

  public CityListPage(Context context, boolean init) {
    super(context);
    twoLineHeight = Painter.get().measureHeight(16, 13);
    this.init = init;
    HeaderPane header = new HeaderPane(context,
      backIcon = new IconView(context, init ? R.raw.ic_clear : R.raw.ic_back, this),
      createHeaderTitle(R.string.cities),
      searchIcon = new IconView(context, R.raw.ic_search, this)
    );
    addView(createFrame(header));

    listWidget = new ItemList(context);
    addView(listWidget);

    RemoteFile index = new RemoteFile(context, "index");
    // The cached index is parsed only if a local copy exists; any failure while parsing is
    // swallowed and leaves list null, so the page behaves as if nothing were cached.
    if(index.getLocalFile() != null) {
      try {
        list = new City.List(context);
      }
      catch(Throwable e) {}
    }
    if(list != null) {
      update();
      // refresh the cached index at most once an hour
      index.download(3600000L, this);
    }
    else {
      // With no usable cache, the index is downloaded with no age limit.
      index.download(this);
    }
    // Registers for location fixes; onLocationChanged unregisters again after the first one.
    getApp().getLocate().add(this);
  }

  /**
   * Returns without doing anything until update has built items; an empty query restores the full
   * list.
   */
  private void filter(String query) {
    List<CityItem> filtered;
    if(items == null) {
      return;
    }
    if(query.isEmpty()) {
      filtered = items;
    }
    else {
      filtered = new ArrayList<>();
      String text = Accent.convert(query);
      // Pass 0 keeps names that start with the query and pass 1 adds names that contain it,
      // skipping rows already taken, so prefix matches come first. The 12 limit is checked only
      // before a pass starts, so a single pass can go past it; for example, 12 prefix matches skip
      // the substring pass entirely.
      for(int i = 0; i < 2 && filtered.size() < 12; i++) {
        for(CityItem item : items) {
          if(!filtered.contains(item)) {
            String name = item.city.getName();
            if(i == 0 ? Accent.starts(name, text) : Accent.includes(name, text)) {
              filtered.add(item);
            }
          }
        }
      }
    }
    listWidget.setContent(filtered);
  }

  private void update() {
    if(list == null) {
      return;
    }
    // Without a location fix the list keeps whatever order it already has.
    if(locate != null) {
      list.setLocation(Locate.toX(locate.getLongitude()), Locate.toY(locate.getLatitude()));
    }
    Database database = getApp().getDatabase();
    String active = (database != null ? database.getId() : null);
    items = new ArrayList<>();
    for(City city : list) {
      items.add(new CityItem(city, active));
    }
    listWidget.setContent(items);
    City download = null;
    // Only an init page looks for a nearby city to offer.
    if(init) {
      download = list.getNearby();
    }
    // finished calls update again after each index refresh, so this check keeps a second
    // DownloadPage off the stack.
    if(download != null && getApp().getPage(DownloadPage.class) == null) {
      getApp().addPage(new DownloadPage(getContext(), download));
    }
  }

  @Override
  public void downloading(RemoteFile remote, int progress) {
    // The bar is created on the first progress report and added to the header frame, which is
    // child 0.
    if(progressBar == null) {
      ((ViewGroup) getChildAt(0)).addView(progressBar = createHorizontalBar());
    }
    progressBar.setProgress(progress);
  }

  @Override
  public void finished(RemoteFile remote, boolean updated, Throwable e) {
    if(progressBar != null) {
      ((ViewGroup) progressBar.getParent()).removeView(progressBar);
      progressBar = null;
    }
    // A refreshed index replaces the list and every row; when nothing changed, an error is shown
    // only on an init page.
    if(updated) {
      list = new City.List(getContext());
      update();
      Toast.makeText(getContext(), R.string.updated, Toast.LENGTH_SHORT).show();
    }
    else if(init && e != null) {
      Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
    }
  }

  @Override
  public void onClick(View view) {
    if(view == backIcon) {
      // When there is no page to go back to, the activity itself is closed.
      if(getApp().back() == null) {
        getApp().finish();
      }
    }
    else if(view == searchIcon) {
      // The search header replaces the title header at index 0. backIcon is reassigned so the new
      // back icon is still recognised in this method.
      removeViewAt(0);
      addView(new HeaderPane(getContext(),
        backIcon = new IconView(getContext(), init ? R.raw.ic_clear : R.raw.ic_back, this),
        findField = new FindField(getContext(), R.string.cities, this),
        clearIcon = new IconView(getContext(), R.raw.ic_clear, this)
      ), 0);
      clearIcon.setVisibility(View.GONE);
    }
    else if(view == findField) {
      String query = findField.getText().toString();
      // The find field reports its edits through this listener; the clear icon is shown only while
      // the query is not empty.
      clearIcon.setVisibility(query.isEmpty() ? View.GONE : View.VISIBLE);
      filter(query);
    }
    else if(view == clearIcon) {
      findField.clear();
    }
  }

  @Override
  public void onLocationChanged(LocationClient client, boolean accurate) {
    locate = client;
    // A single fix is enough to set the city order, so the listener is dropped right after.
    getApp().getLocate().remove(this);
    update();
  }

  @Override
  public void setEnabled(boolean update) {
    super.setEnabled(update);
    // Location updates stop while the page is disabled and resume only if no fix has arrived yet.
    if(!update) {
      getApp().getLocate().remove(this);
    }
    else if(locate == null) {
      getApp().getLocate().add(this);
    }
  }

  /**
   * Downloads the data of one city and switches the app to it when the download completes.
   */
  private static class DownloadPage extends AbstractPage
    implements View.OnClickListener, RemoteFile.Listener {

    private City city;
    private IconView closeIcon;
    private ProgressBar bar;

    private DownloadPage(Context context, City city) {
      super(context);
      this.city = city;
      HeaderPane header = new HeaderPane(context,
        closeIcon = new IconView(context, R.raw.ic_clear, this),
        createHeaderTitle(createText(city.getCity(), bold()))
      );
      addView(header);
      addView(new SplashView(context, R.raw.ic_download));

      bar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
      // The bar stays indeterminate until the first progress report arrives.
      bar.setIndeterminate(true);
      bar.setPadding(g, g, g, g);
      addView(bar);
      RemoteFile remote = new RemoteFile(context, city.getId());
      remote.download(this);
    }

    @Override
    public void downloading(RemoteFile remote, int progress) {
      bar.setIndeterminate(false);
      bar.setProgress(progress);
    }

    @Override
    public void finished(RemoteFile remote, boolean updated, Throwable e) {
      removeView(bar);
      // The city is switched to only if the page is still shown. If it was closed (removed from
      // the stack), the data stays downloaded but no switch happens.
      if(updated && getParent() != null && getVisibility() == VISIBLE) {
        getApp().setCity(city.getId(), false);
      }
      else if(e != null) {
        Toast.makeText(getContext(), e.toString(), Toast.LENGTH_LONG).show();
      }
    }

    @Override
    public void onClick(View view) {
      if(view == closeIcon) {
        getApp().back();
      }
    }
  }

  private class CityItem extends Item {

    private City city;
    private boolean active;

    private CityItem(City city, String id) {
      this.city = city;
      // active is true when this city's id differs from the id given to the constructor, so the
      // row of the open city has it false.
      this.active = !city.getId().equals(id);
    }

    @Override
    protected void draw(View view, Painter painter) {
      // The open city gets the favorite icon; otherwise downloaded, country and plain city rows
      // each have their own icon.
      painter.drawIcon(!active ? R.raw.ic_favorite_on :
        city.isDownloaded() ? R.raw.ic_download :
          city.isCountry() ? R.raw.ic_country : R.raw.ic_city);
      float left = painter.getLeft();
      painter.drawText(city.getCity(), true);
      // Nearby or downloaded cities take two lines: the country moves to the second line together
      // with the time, matching the twoLineHeight returned by getHeight.
      boolean icons = city.isNearby() || city.isDownloaded();
      if(!icons && !city.isCountry()) {
        painter.drawText(city.getCountry());
      }
      painter.drawText(city.getAgencies(), 13);
      painter.drawRight(city.getSize(), 13, false);
      if(icons) {
        painter.newLine();
        painter.setLeft(left);
        painter.drawText(city.getCountry(), 13, true);
        painter.drawRight(city.getTime(), 13, false);
      }
    }

    @Override
    protected CharSequence getContentDescription() {
      return city.getName();
    }

    @Override
    protected boolean isClickable() {
      return active;
    }

    @Override
    protected boolean isLongClickable() {
      return city.isDownloaded() && isClickable();
    }

    @Override
    protected void onClick(View view) {
      // The city's stored data is used when it is downloaded and setCity accepts it; otherwise the
      // download page is opened.
      if(!city.isDownloaded() || !CityListPage.this.getApp().setCity(city.getId(), true)) {
        CityListPage.this.getApp().addPage(new DownloadPage(CityListPage.this.getContext(), city));
      }
    }

    @Override
    protected void onLongClick(View view) {
      // A one-entry popup is anchored to the row's widget so that row can be refreshed after the
      // delete.
      new DeleteItem((Widget) view);
    }

    @Override
    protected int getHeight(int width) {
      return city.isNearby() || city.isDownloaded() ? twoLineHeight : super.getHeight(width);
    }

    private class DeleteItem extends Item {

      private PopupDialog dialog;
      private Widget widget;

      private DeleteItem(Widget widget) {
        this.widget = widget;
        dialog = new PopupDialog(CityListPage.this, widget, getView(CityListPage.this.getContext()));
      }

      @Override
      protected void draw(View view, Painter painter) {
        painter.drawIcon(R.raw.ic_delete);
        painter.drawText(CityListPage.this.getResources().getString(R.string.delete));
      }

      @Override
      protected CharSequence getContentDescription() {
        return CityListPage.this.getResources().getString(R.string.delete);
      }

      @Override
      protected void onClick(View view) {
        // Deletes the city's data, redraws the row so its icon and height follow the new state,
        // then closes the popup.
        city.delete(CityListPage.this.getContext());
        widget.refresh();
        dialog.dismiss();
      }
    }
  }
}
