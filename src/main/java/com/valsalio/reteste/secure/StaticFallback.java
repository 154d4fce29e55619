/*
 * Fetches two fixed JSON manifests from one mirror host and returns their contents only after an
 * RSA signature check. fetch pins the scheme and host, refuses redirects and any status but 200,
 * caps the body at 1 MiB, and requires the envelope to name SHA256withRSA. It then verifies the
 * Base64 payload against the embedded public key, the same string SecureApi uses. Nothing is
 * cached; every call opens a new connection.
 */
package com.valsalio.reteste.secure;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import org.json.JSONObject;

public final class StaticFallback {
    /**
     * Both manifest URLs are built from this host, and fetch compares the parsed host against it.
     */
    private static final String HOST = "static.mirror.example";
    private static final String CHANNEL = "https://" + HOST + "/reteste-v5/channel.json";
    private static final String NOTICES = "https://" + HOST + "/reteste-v5/notices.json";
    private static final String PUBLIC_KEY = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAp4hp/eDIM2rxlaFyAgbkXyQcHlVr1KdGxLn9izpMThMlpdZkcLCtMdGRqEjZzXGVY8/mP+6IKSko0jv+sCus/oQ0LdElpO5pRKrAMxd+e90W9zBwNwDB+f8ULHy8zXg6BpcP18cLcgZGeMXndb1LwQ/GUBrO9bzCWX7ze4yASZYOkE7J9i6TMfxDHd0NHeZrCe4MTcdKJk2dzrDNFB0FAD7Lsbzr+tJRPJQfHC6fioeW8kD4pe7fD5ikjozJLPBOpfgOlqJxHmmOMnUEbu8FwlW1lHDuLx8VP+qDQ8s+1q/phVcClvM55xMahvvaDSxKZHES5eGMNy9eepVL/zrQLWjF30vqQRHY4CRTeFLV8xLgMuyhUbFWeYsWjdklJ3ke+LiPOIq8I2HT2vcZebFOqYg6pFGD+hd5ANBRjPHUNk2nfsaFdfzTYulvrKe9mhcvlYnNxQTwfTmUoKXW535FJJElJvNOrAlXfu26TYK4hyNmwGngG8AqMAcoEm4F5MZ4nfgzx0+3K4vMbjhFXqyNnW/e1rU36krBECmt1hGxOAwmt/RzOAPtP7+HyQ4K9VyFLgPea5gaBiCKIMwBAD46hcdCZm0CIUzAiZ+q+/yD0NbnPcYwY2YfxU0VCtxlA/dLWjeHBZ4AKuxoouoDGXV8lGlMiXQSjHa4gD0WkQ4XqE8CAwEAAQ==";

    private StaticFallback(){}

    public static JSONObject channel()throws Exception{return fetch(CHANNEL);}
    public static JSONObject notices()throws Exception{return fetch(NOTICES);}

    /**
     * Any failure throws, including the pin check, a non-200 status, oversize, a wrong algorithm
     * field or a bad signature; the caller never gets a partial result.
     */
    private static JSONObject fetch(String address)throws Exception{
        URL url=new URL(address);
        if(!"https".equalsIgnoreCase(url.getProtocol())||!HOST.equalsIgnoreCase(url.getHost()))throw new SecurityException("Fallback host invalido");
        HttpURLConnection c=(HttpURLConnection)url.openConnection();
        c.setConnectTimeout(5000);
        c.setReadTimeout(8000);
        // With redirects off, a 3xx comes back as its own status and fails the 200 check below.
        c.setInstanceFollowRedirects(false);
        c.setRequestProperty("Accept","application/json");
        int code=c.getResponseCode();
        // Disconnects before throwing so a rejected status does not keep the connection open.
        if(code!=200){c.disconnect();throw new Exception("Fallback HTTP "+code);}
        byte[] bytes=read(c.getInputStream(),1024*1024);
        c.disconnect();
        JSONObject env=new JSONObject(new String(bytes,StandardCharsets.UTF_8));
        // A missing algorithm field reads as "" through optString and is rejected the same way as
        // a wrong one.
        if(!"SHA256withRSA".equals(env.optString("algorithm")))throw new SecurityException("Algoritmo invalido");
        byte[] payload=Base64.decode(env.getString("payload"),Base64.DEFAULT);
        byte[] sig=Base64.decode(env.getString("signature"),Base64.DEFAULT);
        Signature v=Signature.getInstance("SHA256withRSA");
        v.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY,Base64.DEFAULT))));
        v.update(payload);
        if(!v.verify(sig))throw new SecurityException("Assinatura do fallback invalida");
        return new JSONObject(new String(payload,StandardCharsets.UTF_8));
    }

    /**
     * Unlike SecureApi.readAll, this closes the stream on success; it throws once the total passes
     * max, so a body of exactly max bytes is accepted.
     */
    private static byte[] read(InputStream in,int max)throws Exception{
        ByteArrayOutputStream o=new ByteArrayOutputStream();
        byte[] b=new byte[8192];
        int n,t=0;
        while((n=in.read(b))!=-1){
            t+=n;
            if(t>max)throw new Exception("Manifesto muito grande");
            o.write(b,0,n);
        }
        in.close();
        return o.toByteArray();
    }
}
