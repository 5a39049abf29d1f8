// Stand-in for the maker's time-series client (over a MongoDB server, not rebuilt here).
package fr.belmerix.gind.timeseries.mongodb.client;

import fr.belmerix.gind.timeseries.Timeseries;

public class TimeSeriesMongoDBClient implements Timeseries {

	public static Timeseries createTimeSeriesMongoDBClient(String address) {
		return new TimeSeriesMongoDBClient();
	}
}
