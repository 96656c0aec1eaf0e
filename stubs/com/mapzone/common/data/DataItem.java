// Stand-in for the maker's form library (com.mapzone.common): DataItem, passed through FormListener's hooks; carries nothing here.
package com.mapzone.common.data;

public class DataItem {
}
