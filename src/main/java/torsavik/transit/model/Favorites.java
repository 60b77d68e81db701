/*
 * Keeps an ordered list of favourite routes, stops, stop groups and route sections, saved as JSON
 * together with the database version it was written against. While that version still matches,
 * entries are resolved by their stored index; otherwise findRoute and findStop match them again by
 * route id and name or by stop position, and the file is saved under the new version. Entries that
 * cannot be resolved are kept as raw JSON flagged "missing". Each changeFavorite or drag call
 * rewrites the whole file through save.
 */
package torsavik.transit.model;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torsavik.transit.util.Locate;
import torsavik.transit.util.RemoteFile;

public class Favorites
{
	public interface Listener
	{
		public void favoritesUpdated();
	}
	
	/**
	 * Holds Route, Stop, Stop.Group, Route.Section or, for unresolved entries, the raw JSONObject,
	 * in display order.
	 */
	private List<Object> items = new ArrayList<Object>();
	private File file;
	private Database db;
	
	Favorites(Context context, String name, Database db)
	{
		this.db = db;
		file = RemoteFile.getFile(context, name + ".json");
		
		if (!file.exists())
			return;
		
		try
		{
			Reader is = new InputStreamReader(new BufferedInputStream(new FileInputStream(file)), "UTF-8");
			StringBuffer data = new StringBuffer();
			try
			{
				for (int c; (c = is.read()) != -1; )
					data.append((char)c);
			}
			finally
			{
				is.close();
			}
			
			JSONObject json = new JSONObject(data.toString());
			
			JSONArray list = json.getJSONArray("list");
			int json_version = json.getInt("version");
			int db_version = db.getVersion();
			
			// A differing version means stored indexes may point at other routes or stops, so
			// every lookup below matches by identity or position instead.
			boolean changed = json_version != db_version;
			
			for (int i = 0, il = list.length(); i < il; i++)
			{
				JSONObject obj = null;
				Object item = null;
				
				// An entry that throws, for example one lacking a field, is printed and left out
				// of the list, so a following save drops it from the file.
				try
				{
					obj = list.getJSONObject(i);
					
					// Missing entries are kept untouched while the database is unchanged; after a
					// version change they are tried again.
					if (!changed && obj.has("missing"))
					{
						items.add(obj);
						continue;
					}
					
					boolean has_route = obj.has("route");
					boolean has_from = obj.has("from");
					boolean has_to = obj.has("to");
					boolean has_stop = obj.has("stop");
					
					// Assigned first so an entry holding only a route keeps it; the branches below
					// replace it for sections, stops and groups.
					Route route = findRoute(obj, "route", changed);
					item = route;
					
					Stop from = findStop(obj, "from", changed);
					Stop to = findStop(obj, "to", changed);
					Stop stop = findStop(obj, "stop", changed);
					
					if (has_route && has_from && has_to)
					{
						// After a database change, the route must still serve both stops, or the
						// section counts as missing.
						if (route == null || from == null || to == null ||
								changed && !route.has(from.getIndex(), to.getIndex()))
							item = null;
						else
							item = new Route.Section(route, from, to);
					}
					else if (has_from && has_to)
					{
						// A section without a route is kept only if the database still finds a
						// section between the two stops.
						if (from == null || to == null ||
								changed && new Route.Section(from, to).getSections(db).isEmpty())
							item = null;
						else
							item = new Route.Section(from, to);
					}
					else if (has_stop)
					{
						if (stop == null)
							item = null;
						else if (obj.has("group"))
							item = db.getGroupOf(stop);
						else
							item = stop;
					}
					else if (has_route)
					{
						if (route == null)
							item = null;
					}
					
					// Unresolved entries stay in the list as their raw JSON, flagged as missing
					if (item == null)
					{
						obj.put("missing", true);
						items.add(obj);
					}
					else
						items.add(item);
				}
				catch (Throwable ex) { ex.printStackTrace(); }
			}
			
			if (changed)
				save();
		}
		catch (Throwable ex) { ex.printStackTrace(); }
	}
	
	private void addRoute(JSONObject json, String prefix, Route route) throws JSONException
	{
		JSONObject obj = new JSONObject();
		json.put(prefix, obj);
		obj.put("index", route.getIndex());
		obj.put("id", route.getId());
		obj.put("name", route.getName());
	}
	
	/**
	 * Stores the position converted through Locate as well as the index, so findStop can locate
	 * the stop again if indexes shift.
	 */
	private void addStop(JSONObject json, String prefix, Stop stop) throws JSONException
	{
		JSONObject obj = new JSONObject();
		json.put(prefix, obj);
		short index = stop.getIndex();
		float lon = Locate.toLon(db.getStopX(index));
		float lat = Locate.toLat(db.getStopY(index));
		obj.put("index", index);
		obj.put("lon", lon);
		obj.put("lat", lat);
		obj.put("name", stop.getName());
	}
	
	/**
	 * Within the first consecutive run of routes with the stored id, returns the one whose name
	 * also matches, otherwise the last of that run. For example, with X1 "A", X1 "B", Y2 and a
	 * stored X1 "C", it returns X1 "B". Returns null when no id matches.
	 */
	private Route findRoute(JSONObject json, String prefix, boolean changed) throws JSONException
	{
		if (!json.has(prefix))
			return null;
		
		Route route = null;
		JSONObject obj = json.getJSONObject(prefix);
		
		if (!changed)
			return db.getRoute((short)obj.getInt("index"));
		
		String id = obj.getString("id");
		String name = obj.getString("name");
		
		for (Route r : db.getRoutes())
		{
			if (r.getId().equals(id))
			{
				if (r.getName().equals(name))
					return r;
				
				route = r;
			}
			else if (route != null)
				return route;
		}
		
		return route;
	}
	
	private Stop findStop(JSONObject json, String prefix, boolean changed) throws JSONException
	{
		if (!json.has(prefix))
			return null;
		
		JSONObject obj = json.getJSONObject(prefix);
		
		if (!changed)
			return db.getStop((short)obj.getInt("index"));
		
		float lon = (float)obj.getDouble("lon");
		float lat = (float)obj.getDouble("lat");
		return db.findNearbyStop(lon, lat, 25);
	}
	
	private void save()
	{
		try
		{
			JSONObject json = new JSONObject();
			json.put("version", db.getVersion());
			
			JSONArray list = new JSONArray();
			
			for (Object item : items) try
			{
				JSONObject obj = new JSONObject();
				
				if (item instanceof Route)
					addRoute(obj, "route", (Route)item);
				else if (item instanceof Stop)
					addStop(obj, "stop", (Stop)item);
				else if (item instanceof Stop.Group)
				{
					Stop stop = ((Stop.Group)item).getStop();
					addStop(obj, "stop", stop);
					obj.put("group", true);
				}
				else if (item instanceof Route.Section)
				{
					Route.Section sect = (Route.Section)item;
					Route route = sect.getRoute();
					// A section built from two stops alone has no route, so only from and to are
					// written, and loading reads it back through the stop-pair branch.
					if (route != null)
						addRoute(obj, "route", sect.getRoute());
					addStop(obj, "from", sect.getFrom());
					addStop(obj, "to", sect.getTo());
				}
				else if (item instanceof JSONObject)
					obj = (JSONObject)item;
				
				list.put(obj);
			}
			catch (Throwable ex) { ex.printStackTrace(); }
			
			json.put("list", list);
			
			Writer os = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(file)), "UTF-8");
			try
			{
				os.write(json.toString());
			}
			finally
			{
				os.close();
			}
		}
		catch (Throwable ex) { ex.printStackTrace(); }
	}
	
	/**
	 * Adds the item at the end and returns true if no equal entry exists; otherwise removes the
	 * first equal entry and returns false.
	 */
	public boolean changeFavorite(Object item)
	{
		int ind = items.indexOf(item);
		boolean on = ind == -1;
		
		if (on)
			items.add(item);
		else
			items.remove(ind);
		
		save();
		
		return on;
	}
	
	/**
	 * dst indexes the list after src is removed: moving index 0 to 2 in [a,b,c,d] gives [b,c,a,d].
	 * A dst of -1 appends.
	 */
	public void drag(int src, int dst)
	{
		Object obj = items.get(src);
		items.remove(src);
		
		if (dst == -1)
			items.add(obj);
		else
			items.add(dst, obj);
		
		save();
	}
	
	/**
	 * Returns the live list, so direct changes through it are not saved.
	 */
	public List<Object> getItems()
	{
		return items;
	}
	
	public boolean isFavorite(Object item)
	{
		return items.contains(item);
	}
}
