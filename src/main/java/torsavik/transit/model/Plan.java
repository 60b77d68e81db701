/*
 * Finds chains of routes linking two stop groups. It grows route chains from both ends through
 * db.getNears and joins a pair wherever both chains end in the same route. The search runs at most
 * four rounds and stops at the first round that yields any join; if none does, getPlans returns
 * null.
 */
package torsavik.transit.model;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class Plan
{
	/**
	 * One link of a chain that points back to the previous route; has walks the whole chain so
	 * that no route repeats.
	 */
	private static class RouteItem
	{
		private RouteItem prev;
		private short id;
		
		private RouteItem(RouteItem prev, short id)
		{
			this.prev = prev;
			this.id = id;
		}
		
		private boolean has(short id)
		{
			return this.id == id || prev != null && prev.has(id);
		}
	}
	
	private static List<RouteItem> continueRoutes(Database db, List<RouteItem> list)
	{
		List<RouteItem> out = new ArrayList<RouteItem>();
		for (RouteItem item : list)
			for (short id : db.getNears(item.id))
				if (!item.has(id))
					out.add(new RouteItem(item, id));
		return out;
	}
	
	private static List<RouteItem> getRoutesFrom(Stop.Group grp)
	{
		List<Short> rids = new ArrayList<Short>();
		List<RouteItem> list = new ArrayList<RouteItem>();
		for (Stop stop : grp.getStops())
			for (short rid : stop.getRoutes())
				if (!rids.contains(rid))
				{
					rids.add(rid);
					list.add(new RouteItem(null, rid));
				}
		return list;
	}
	
	private transient List<Route[]> routes;
	
	public Plan(Context context, Database db, Stop.Group src, Stop.Group dst)
	{
		List<RouteItem> srcroutes = getRoutesFrom(src);
		List<RouteItem> dstroutes = getRoutesFrom(dst);
		
		for (int i = 0; i < 4; i++)
		{
			// Rounds 1 and 3 extend the source side and round 2 the destination side; round 0 only
			// tests routes the two groups share directly.
			if (i % 2 == 1)
				srcroutes = continueRoutes(db, srcroutes);
			else if (i != 0)
				dstroutes = continueRoutes(db, dstroutes);
			
			routes = unionRoutes(db, srcroutes, dstroutes);
			
			if (routes != null)
				return;
		}
	}
	
	private static List<Route[]> unionRoutes(Database db, List<RouteItem> srcroutes, List<RouteItem> dstroutes)
	{
		List<Route[]> routes = null;
		
		for (RouteItem srcrt : srcroutes)
			for (RouteItem dstrt : dstroutes)
				if (srcrt.id == dstrt.id)
				{
					List<Route> plan = new ArrayList<Route>();
					
					if (routes == null)
						routes = new ArrayList<Route[]>();
					
					// The source chain is reversed into travel order, and the destination chain is
					// appended without the shared route. A source chain A then B and a destination
					// chain C then B give [A, B, C].
					for (RouteItem cur = srcrt; cur != null; cur = cur.prev)
						plan.add(0, db.getRoute(cur.id));
					
					for (RouteItem cur = dstrt.prev; cur != null; cur = cur.prev)
						plan.add(db.getRoute(cur.id));
					
					routes.add(plan.toArray(new Route[plan.size()]));
				}
		
		return routes;
	}
	
	public List<Route[]> getPlans()
	{
		return routes;
	}
	
	@Override
	public String toString()
	{
		return " \u2013 ";
	}
}
