// Stand-in for the maker's event producer library: a manager of the resources a producer publishes about.
package fr.belmerix.gind.event.producer;

public interface ResourcesManager {
}
