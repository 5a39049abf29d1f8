// Stand-in for the maker's test bootstrap: the base class of the service tests.
package fr.belmerix.gind.bootstrap.test;

public abstract class GindTest {
}
