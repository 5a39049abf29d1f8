// Stand-in for the maker's core meta-model plug-in: its namespace.
package fr.belmerix.gind.rio;

public class PluginCoreMetaModel {

	public static final String CORE_NAMESPACE = "http://fr.belmerix.gind/core-model";
}
