// Stand-in for the maker's form library (com.mapzone.common): ChangeAction, passed through FormListener's hooks; carries nothing here.
package com.mapzone.common.form.action;

public class ChangeAction {
}
