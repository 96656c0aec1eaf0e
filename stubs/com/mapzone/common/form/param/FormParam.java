// Stand-in for the maker's form library (com.mapzone.common): FormParam, passed through FormListener's hooks; carries nothing here.
package com.mapzone.common.form.param;

public class FormParam {
}
