package torsavik.transit.addon.sg.net;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * LTA DataMall.
 */
public class Server {
   /**
    * Base URL of all DataMall services
    */
   private static final String URL = "https://datamall2.mytransport.sg/ltaodataservice/";

   /**
    * Download one service's JSON response.
    *
    * @param path Service name with its query, e.g. "BusArrivalv2?BusStopCode=83139"
    * @return Response text
    * @throws IOException No connection, or an error status.
    */
   public static String download(String path) throws IOException {
      HttpURLConnection connection = (HttpURLConnection)new URL(URL + path).openConnection();
      connection.setRequestProperty("AccountKey", "YOUR_DATAMALL_API_KEY");
      connection.setRequestProperty("accept", "application/json");
      int code = connection.getResponseCode();
      if (code != HttpURLConnection.HTTP_OK) {
         connection.disconnect();
         throw new IOException("HTTP " + code);
      }
      Reader reader = new InputStreamReader(new BufferedInputStream(connection.getInputStream()), "UTF-8");
      StringBuilder buf = new StringBuilder();
      char[] chars = new char[4096];
      for (int n; (n = reader.read(chars)) != -1; ) {
         buf.append(chars, 0, n);
      }
      reader.close();
      connection.disconnect();
      return buf.toString();
   }
}
