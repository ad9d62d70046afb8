/*
 * Produces a Base64 HMAC-SHA1 request signature. The signed text joins the method, the app secret,
 * the path and the sorted query string with '+', and the MAC key is the app secret followed by
 * '&'. Because the parameters are sorted first, two RequestParams holding the same pairs in a
 * different order sign alike.
 */
package cn.cmgame.sdk.request;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import cn.cmgame.sdk.util.Base64Encoder;
import cn.cmgame.sdk.util.Config;

public class RequestSigner {

    /**
     * Returned by getKey; the signing itself never uses it.
     */
    private String key;
    private String hmacKey;
    private String appSecret;

    public String getKey()
    {
        return key;
    }

    public RequestSigner(String key, String appSecret)
    {
        this.key = key;
        this.appSecret = appSecret;
        // Computed once here; the trailing '&' is part of the key bytes given to the MAC.
        hmacKey = appSecret + "&";
    }

    /**
     * 生成签名字符串
     *
     * @param method							请求方法
     * @param path								请求路径
     * @param params							请求参数
     * @return										生成签名字符串失败，返回null
     */
    public String sign( String method, String path, RequestParams params )
    {
        StringBuilder buf = new StringBuilder();
        // For method GET, secret s and path /a the text starts GET+s+/a+ and continues with the
        // sorted query.
        buf.append( method ).append( '+' )
                .append( appSecret ).append( '+' )
                .append( path ).append( '+' );
        String data = params.toSortedQueryString();
        // With no parameters the sorted query is null, and the empty string keeps the text ending
        // in '+'.
        buf.append( data != null ? data : "" );
        byte[] hmac;
        String result = null;
        try
        {
            SecretKeySpec signKey = new SecretKeySpec( hmacKey.getBytes( Config.CHARSET ), "HmacSHA1" );
            Mac mac = Mac.getInstance( "HmacSHA1" );
            mac.init( signKey );
            hmac = mac.doFinal( buf.toString().getBytes( Config.CHARSET ) );
            String test = Base64Encoder.encode( hmac ) ;
            // Any CRLF the encoder emits is removed so the signature is a single line.
            result = test.replace("\r\n", "");
        }
        catch ( UnsupportedEncodingException e )
        {
        }
        catch ( InvalidKeyException e )
        {
        }
        catch ( NoSuchAlgorithmException e )
        {
        }
        // Stays null when any of the caught exceptions occurs, so callers must handle a null
        // signature.
        return result;
    }

}
