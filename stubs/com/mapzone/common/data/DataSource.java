// Stand-in for the maker's form library (com.mapzone.common): DataSource, passed through FormListener's hooks; carries nothing here.
package com.mapzone.common.data;

public class DataSource {
}
