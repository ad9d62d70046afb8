/*
 * Holds request parameters as an ordered list of name/value pairs and renders them as a query
 * string without URL encoding. A nested map is flattened into bracketed keys, so {user={id=7}}
 * becomes the pair user[id]=7. put appends without replacing, so a key can occur more than once,
 * and lookups and remove act on the first match. The sorted variants copy the list and order it
 * with ParamComparator, which is how RequestSigner gets the string it signs.
 */
package cn.cmgame.sdk.request;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RequestParams {

    /**
     * Insertion-ordered store behind every accessor; getPairs hands out this same list, so a
     * caller's changes to it show up here.
     */
    ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();

    public RequestParams() {
    }

    public RequestParams(RequestParams params) {
        // Copies the other instance's pairs into a new list, though the pair objects themselves
        // are shared.
        pairs.addAll(params.getPairs());
    }

    public RequestParams(Map<String, Object> map) {
        // A null prefix marks the top level, so top-level keys keep their plain names.
        flatten(map, null);
    }

    private final Map<String, Object> asMap(Object o) {
        return (Map<String, Object>) o;
    }

    private void flatten(Map<String, Object> map, String prefix) {
        Iterator<Map.Entry<String, Object>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Object> entry = it.next();
            String key     = entry.getKey();
            Object child   = entry.getValue();
            if (prefix != null)
                key = prefix + "[" + key + "]";
            if (child instanceof Map)
                flatten(asMap(child), key);
            else
                put(key, child != null ? child.toString() : null);
        }
    }

    public void put( String key, String val )
    {
        // Appends even if the name is already present, so duplicates are kept in insertion order.
        pairs.add( new BasicNameValuePair( key, val ) );
    }

    public NameValuePair remove( String key )
    {
        for (NameValuePair pair : pairs)
        {
            if ( pair.getName().equals( key ) )
            {
                // Returning right after the removal ends the loop before the changed list is
                // iterated again. Only the first pair with this name is removed.
                pairs.remove( pair );
                return pair;
            }
        }
        return null;
    }

    public boolean containsKey( String key )
    {
        // A null or empty key never matches, even if a pair has an empty name.
        if (pairs==null || TextUtils.isEmpty(key))
            return false;
        for (NameValuePair pair : pairs)
        {
            if ( key.equals( pair.getName() ) )
            {
                return true;
            }
        }
        return false;
    }

    public String getValue( String key )
    {
        if (pairs==null || TextUtils.isEmpty(key))
            return null;
        for (NameValuePair pair : pairs)
        {
            if ( key.equals( pair.getName() ) )
            {
                // A null return is ambiguous: either no pair has this name or the first such pair
                // holds a null value.
                return pair.getValue();
            }
        }
        return null;
    }

    public List<NameValuePair> getPairs()
    {
        return pairs;
    }

    public List<NameValuePair> getSortedPairs()
    {
        // Sorting a copy leaves the insertion order of pairs untouched.
        List<NameValuePair> sortPairs = new ArrayList<>();
        sortPairs.addAll(pairs);
        Collections.sort(sortPairs, new ParamComparator());
        return sortPairs;
    }

    public String toQueryString()
    {
        return toQuery(getPairs());
    }

    public String toSortedQueryString()
    {
        return toQuery(getSortedPairs());
    }

    private static String toQuery(List<NameValuePair> pairs)
    {
        // The builder is created lazily, so an empty list returns null rather than an empty
        // string; [b=2, a=null] gives b=2&a= with nothing after the last '='.
        StringBuilder buf = null;
        for (NameValuePair pair : pairs)
        {
            if (buf == null)
            {
                buf = new StringBuilder();
            }
            else
            {
                buf.append('&');
            }
            buf.append(pair.getName());
            buf.append('=');
            if (pair.getValue() != null)
            {
                buf.append(pair.getValue());
            }
        }
        return buf != null ? buf.toString() : null;
    }

}
