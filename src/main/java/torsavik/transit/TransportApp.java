/*
 * Main activity that opens the transit database for the agency id saved under "agency" and shows
 * its home page, or shows the city list when no agency is saved or opening fails. setHomePage
 * builds the Database, updates the navigation view, picks metric or imperial units and shows the
 * home page; updateHomePage can also start a background re-download of the agency data through
 * RemoteFile. The RemoteFile callbacks pass download progress to a visible HomePage and, after a
 * background download, reload the city through setCity. setCity swaps databases and closes the old
 * one only after the new home page is set.
 */
package torsavik.transit;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import torsavik.transit.model.Database;
import torsavik.transit.model.Favorites;
import torsavik.transit.ui.Painter;
import torsavik.transit.util.Locate;
import torsavik.transit.util.RemoteFile;
import torsavik.transit.view.CityListPage;
import torsavik.transit.view.HomePage;
import torsavik.transit.view.NavigationPage;
import torsavik.transit.view.SettingsPage;
import torsavik.ui.AppActivity;
import torsavik.ui.Style;
import torsavik.util.Ad;
import torsavik.util.LocationClient;

public class TransportApp extends AppActivity implements RemoteFile.Listener {

    private Database db;
    private NavigationPage navigation;
    private LocationClient locate;
    private long updated;

    private void setHomePage(String id, boolean bg) {

        db = new Database(this, id);
        navigation.update(this, db);
        String unit = getPreferences().getString("unit", null);
        // A stored "unit" preference wins, with "english" meaning imperial and any other stored
        // value meaning metric; without one the database's own isImperial setting decides.
        Locate.metric = unit != null ? !"english".equals(unit) : !db.isImperial();
        updateHomePage(bg);
    }

    private void updateHomePage(boolean bg){
        // The database add-on may supply its own home page view; a null result falls back to the
        // standard HomePage.
        View view = db.getAddOn().getHomePage(this);
        setPage(view == null ? new HomePage(this) : view);
        if (bg) {
            // download the agency data again if older than one hour
            new RemoteFile(this, db.getId()).download(3600000L, this);
        }
        // onResume compares against this timestamp to decide whether the home page is stale.
        updated = System.currentTimeMillis();
    }

    public boolean changeFavorite(Object object) {
        // Returns the favorite state that Favorites reports after the change, then notifies the
        // current page if it implements Favorites.Listener.
        boolean favorite = db.getFavorites().changeFavorite(object);
        Favorites.Listener listener = (Favorites.Listener) getPage(Favorites.Listener.class);
        if (listener != null) {
            listener.favoritesUpdated();
        }
        return favorite;
    }

    @Override
    protected Ad createAd() {
        return new Ad(this, "ca-app-pub-0000000000000000/0000000000");
    }

    @Override
    protected View createNavigationView() {
        // The field is kept because setHomePage calls update on it each time a database is opened.
        return navigation = new NavigationPage(this);
    }

    @Override
    public void downloading(RemoteFile remote, int length) {

        HomePage page = (HomePage) getPage(HomePage.class);
        if (page != null) {
            page.downloading(length);
        }
    }

    @Override
    public void finished(RemoteFile remote, boolean bg, Throwable e) {

        // Only background downloads reload the city, and the reload passes bg false so it does not
        // start another download; a failed reload shows no toast.
        if (bg && setCity(remote.getName(), false)) {
            Toast.makeText(this, R.string.updated, Toast.LENGTH_SHORT).show();
        }
    }

    public Database getDatabase() {
        return db;
    }

    public LocationClient getLocate(){
        // Created lazily, so permission results are forwarded only once something has asked for
        // the location client.
        return locate == null ? (locate = new LocationClient(this)) : locate;
    }

    @Override
    protected void onCreate(Bundle state){
        super.onCreate(state);

        RemoteFile.server = "https://files.example/transit/gtfs/";
        String id = getPreferences().getString("agency", null);
        if (id != null) {
            try {
                setHomePage(id, true);
            } catch (Throwable e) {
                // A failure partway through setHomePage may leave a half-set-up database in db, so
                // it is closed and cleared to fall through to the city list.
                if (db != null) db.close();
                db = null;
            }
        }

        if(db == null){
            setPage(new CityListPage(this, true));
        }
        // On a restart the settings page is pushed on top of whichever page was set above.
        if(isRestarted()){
            addPage(new SettingsPage(this));
        }
    }

    @Override
    protected void onDestroy()  {

        if (db != null) {
            db.close();
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        if(locate != null){
            locate.onPermission(this, requestCode, grantResults);
        }
    }

    @Override
    protected void onResume(){
        super.onResume();
        // refresh the home page after eight hours in the background
        if(updated != 0 && System.currentTimeMillis() - updated > 28800000L){
            updateHomePage(true);
        }
    }

    public boolean setCity(String id, boolean bg) {
        try {
            Database old = db;
            // If this throws, the catch returns false before the preference is written, so the
            // saved agency stays as it was.
            setHomePage(id, bg);
            setPreferences("agency", id);
            if (old != null) {
                old.close();
            }
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    protected void updateTheme() {

        SharedPreferences preferences = getPreferences();
        boolean light = false;
        // Color mode 0 follows isLight(), 2 forces dark, and any other value forces light; the
        // widget reads the same preference with the same mapping.
        switch(preferences.getInt("color", 0)){
            case 0: light = isLight(); break;
            case 2: break;
            default: light = true;
        }

        new Style(this, light);
        new Painter(this, light);
        setTheme(light, Style.bg);
    }
}
