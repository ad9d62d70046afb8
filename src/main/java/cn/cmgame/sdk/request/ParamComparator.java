package cn.cmgame.sdk.request;

import java.util.Comparator;

import org.apache.http.NameValuePair;

/**
 * Orders params by name, then by value, so the signed query string is always the same.
 */
public class ParamComparator implements Comparator<NameValuePair> {

	@Override
	public int compare(NameValuePair a, NameValuePair b) {
		int c = a.getName().compareTo(b.getName());
		if (c == 0) {
			String va = a.getValue() == null ? "" : a.getValue();
			String vb = b.getValue() == null ? "" : b.getValue();
			c = va.compareTo(vb);
		}
		return c;
	}
}
