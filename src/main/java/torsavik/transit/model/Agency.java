/*
 * Holds an agency parsed from "name (url)" text and picks out its routes by identity.
 */
package torsavik.transit.model;

import java.util.ArrayList;
import java.util.List;

public class Agency {
   private String name;
   private String url;

   /**
    * Splits at the last " (": "Bus (x)" gives "Bus" and "x". Without " (", url is null.
    */
   Agency(String str) {
      int i = str.lastIndexOf(" (");
      this.name = i != -1 ? str.substring(0, i) : str;
      this.url = i != -1 ? str.substring(i + 2, str.length() - 1) : null;
   }

   public String getName() {
      return this.name;
   }

   public Route[] getRoutes(Route[] allRoutes) {
      List list = new ArrayList<Route>();
      int i = allRoutes.length;

      for(int j = 0; j < i; ++j) {
         Route route = allRoutes[j];
         if(route.getAgency() == this) {
            list.add(route);
         }
      }

      // Returns null, not an empty array, when no route matches.
      return list.isEmpty()?null:(Route[])list.toArray(new Route[list.size()]);
   }

   public String getUrl() {
      return this.url;
   }
}
