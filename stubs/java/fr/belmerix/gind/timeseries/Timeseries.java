// Stand-in for the maker's time-series service contract: nothing of it is called here.
package fr.belmerix.gind.timeseries;

public interface Timeseries {
}
