/*
 * Holds the app's licensing and server helpers as static methods. verifyAppIntegrity compares the
 * APK signing certificate with one pinned SHA-256 hash. deviceId and installation build a device
 * fingerprint and a per-install EC key pair kept in the Android Keystore. post adds installation
 * identity or proof for two endpoints, then request sends JSON over HTTPS and returns only a
 * payload whose RSA signature matches the embedded key. saveLicense and its getters keep the
 * verified license fields in private preferences, and bindContext should run before post so
 * appContext need not use its reflection fallback.
 */
package com.valsalio.reteste.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStore.Entry;
import java.security.KeyStore.PrivateKeyEntry;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

/** Camada central de licenca, device-id e requisicoes assinadas. */
public final class SecureApi {
    /**
     * Every endpoint is appended to this prefix, and request re-checks the scheme and host of the
     * result, so pointing this at another host makes every call throw SecurityException.
     */
    public static final String BASE = "https://api.service.example/api_v4/";
    /** Hash SHA-256 do certificado usado para assinar o APK correto. */
    private static final String APP_CERT_SHA256 = "9ae17bb00ca49e2a4cfcff03bd8f70b8669e179b1de30ee5ce0dec30015f1094";

    /**
     * Renaming any of these three constants orphans the stored data: the license fields, the
     * installation id and the Keystore key would all be looked up fresh.
     */
    private static final String PREFS = "reteste_access";
    private static final String INSTALL_PREFS = "reteste_installation";
    private static final String INSTALL_ALIAS = "reteste_installation_ec_v1";

    // Chave publica usada para verificar as respostas assinadas.
    private static final String PUBLIC_KEY = "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAp4hp/eDIM2rxlaFyAgbkXyQcHlVr1KdGxLn9izpMThMlpdZkcLCtMdGRqEjZzXGVY8/mP+6IKSko0jv+sCus/oQ0LdElpO5pRKrAMxd+e90W9zBwNwDB+f8ULHy8zXg6BpcP18cLcgZGeMXndb1LwQ/GUBrO9bzCWX7ze4yASZYOkE7J9i6TMfxDHd0NHeZrCe4MTcdKJk2dzrDNFB0FAD7Lsbzr+tJRPJQfHC6fioeW8kD4pe7fD5ikjozJLPBOpfgOlqJxHmmOMnUEbu8FwlW1lHDuLx8VP+qDQ8s+1q/phVcClvM55xMahvvaDSxKZHES5eGMNy9eepVL/zrQLWjF30vqQRHY4CRTeFLV8xLgMuyhUbFWeYsWjdklJ3ke+LiPOIq8I2HT2vcZebFOqYg6pFGD+hd5ANBRjPHUNk2nfsaFdfzTYulvrKe9mhcvlYnNxQTwfTmUoKXW535FJJElJvNOrAlXfu26TYK4hyNmwGngG8AqMAcoEm4F5MZ4nfgzx0+3K4vMbjhFXqyNnW/e1rU36krBECmt1hGxOAwmt/RzOAPtP7+HyQ4K9VyFLgPea5gaBiCKIMwBAD46hcdCZm0CIUzAiZ+q+/yD0NbnPcYwY2YfxU0VCtxlA/dLWjeHBZ4AKuxoouoDGXV8lGlMiXQSjHa4gD0WkQ4XqE8CAwEAAQ==";
    /**
     * Set only by bindContext, which stores the application context rather than the caller's
     * context.
     */
    private static Context application;

    private SecureApi(){}

    public static void bindContext(Context c){application=c.getApplicationContext();}
    /**
     * Returns the bound context when there is one. Otherwise it invokes a static getContext found
     * by class name, which throws if that class is not loaded and throws ClassCastException if the
     * result is not a Context.
     */
    public static Context appContext() throws Exception{
        if(application!=null)return application;
        // Fallback via reflexao para o contexto do BlackBoxCore.
        Object value=Class.forName("top.drararen.blackbox.BlackBoxCore").getMethod("getContext").invoke(null);
        return (Context)value;
    }

    /**
     * Returns normally as soon as one certificate's digest matches, and throws SecurityException
     * when the signature data is missing or nothing matches.
     */
    public static void verifyAppIntegrity(Context c) throws Exception{
        PackageManager pm=c.getPackageManager();
        Signature[] sigs;
        if(Build.VERSION.SDK_INT>=28){
            PackageInfo pi=pm.getPackageInfo(c.getPackageName(),PackageManager.GET_SIGNING_CERTIFICATES);
            if(pi.signingInfo==null)throw new SecurityException("Assinatura ausente");
            // Com um unico assinante, inclui o historico de rotacoes do certificado.
            sigs=pi.signingInfo.hasMultipleSigners()?pi.signingInfo.getApkContentsSigners():pi.signingInfo.getSigningCertificateHistory();
        }else{
            PackageInfo pi=pm.getPackageInfo(c.getPackageName(),PackageManager.GET_SIGNATURES);
            sigs=pi.signatures;
        }
        if(sigs==null)throw new SecurityException("Assinatura ausente");
        // One matching certificate is enough, so with several signers only one of them needs the
        // pinned hash.
        for(Signature s:sigs){
            // O hash cobre o certificado completo.
            byte[] cert=s.toByteArray();
            MessageDigest md=MessageDigest.getInstance("SHA-256");
            String h=hex(md.digest(cert));
            // hex always yields lowercase, so ignoring case only matters if the constant is edited
            // in uppercase.
            if(APP_CERT_SHA256.equalsIgnoreCase(h))return;
        }
        throw new SecurityException("Assinatura do aplicativo não reconhecida");
    }

    /**
     * Joins package name, ANDROID_ID (empty when null), manufacturer and model with "|" and hashes
     * the UTF-8 bytes, giving 64 lowercase hex characters that stay the same while those four
     * inputs do.
     */
    public static String deviceId(Context c)throws Exception{
        String android=Settings.Secure.getString(c.getContentResolver(),Settings.Secure.ANDROID_ID);
        if(android==null)android="";
        String raw=c.getPackageName()+"|"+android+"|"+Build.MANUFACTURER+"|"+Build.MODEL;
        return hex(MessageDigest.getInstance("SHA-256").digest(raw.getBytes(StandardCharsets.UTF_8)));
    }
    /**
     * Takes the first 12 hex characters and uppercases them, so a digest starting
     * "a1b2c3d4e5f6..." gives "A1B2C3D4E5F6".
     */
    public static String shortId(Context c)throws Exception{return deviceId(c).substring(0,12).toUpperCase(Locale.US);}

    /**
     * Identidade local da instalacao. A chave privada fica no Android Keystore.
     */
    public static final class Installation{
        /**
         * Random UUID string persisted in INSTALL_PREFS.
         */
        final String id;
        /**
         * Base64 (no line wraps) of the encoded EC public key.
         */
        final String publicKey;
        Installation(String id,String publicKey){this.id=id;this.publicKey=publicKey;}
    }

    /**
     * Reads or creates the UUID, then ensures a P-256 signing key exists under INSTALL_ALIAS. The
     * id is saved with apply(), so the write is asynchronous, but the value returned here is
     * already final.
     */
    public static Installation installation(Context c)throws Exception{
        SharedPreferences prefs=c.getSharedPreferences(INSTALL_PREFS,Context.MODE_PRIVATE);
        String id=prefs.getString("installation_id","");
        if(id==null||id.length()==0){
            id=UUID.randomUUID().toString();
            prefs.edit().putString("installation_id",id).apply();
        }
        KeyStore ks=KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        // The key pair is generated only on the first call; later calls reuse it, so the public
        // key stays stable across calls.
        if(!ks.containsAlias(INSTALL_ALIAS)){
            KeyPairGenerator generator=KeyPairGenerator.getInstance("EC","AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder(INSTALL_ALIAS,KeyProperties.PURPOSE_SIGN|KeyProperties.PURPOSE_VERIFY)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .build());
            generator.generateKeyPair();
        }
        Entry entry=ks.getEntry(INSTALL_ALIAS,null);
        // Any other entry type under the alias makes this throw rather than return a partial
        // identity.
        if(!(entry instanceof PrivateKeyEntry))throw new SecurityException("Chave de instalacao indisponivel");
        PrivateKeyEntry key=(PrivateKeyEntry)entry;
        String publicKey=Base64.encodeToString(key.getCertificate().getPublicKey().getEncoded(),Base64.NO_WRAP);
        return new Installation(id,publicKey);
    }

    /**
     * put overwrites any installation_id or installation_public_key already in b.
     */
    public static void addInstallationIdentity(Context c,JSONObject b)throws Exception{
        Installation i=installation(c);
        b.put("installation_id",i.id);
        b.put("installation_public_key",i.publicKey);
    }

    /**
     * Signs "reteste-install-v1|action|deviceId|installationId" with the Keystore private key. For
     * action "renew_link" the message is "reteste-install-v1|renew_link|" plus the 64-char device
     * id, "|", and the UUID. The public key sent by addInstallationIdentity is the one that
     * verifies it.
     */
    public static void addInstallationProof(Context c,JSONObject b,String action)throws Exception{
        Installation i=installation(c);
        KeyStore ks=KeyStore.getInstance("AndroidKeyStore");
        ks.load(null);
        PrivateKeyEntry key=(PrivateKeyEntry)ks.getEntry(INSTALL_ALIAS,null);
        java.security.Signature s=java.security.Signature.getInstance("SHA256withECDSA");
        s.initSign(key.getPrivateKey());
        String message="reteste-install-v1|"+action+"|"+deviceId(c)+"|"+i.id;
        s.update(message.getBytes(StandardCharsets.UTF_8));
        b.put("installation_id",i.id);
        b.put("installation_proof",Base64.encodeToString(s.sign(),Base64.NO_WRAP));
    }

    /**
     * The endpoint must equal the strings below exactly; the same path with a query string gets no
     * installation fields.
     */
    public static JSONObject post(String endpoint,JSONObject body)throws Exception{
        // Runs on the caller's body, so whatever it adds stays in that object.
        VersionTelemetry.enrich(endpoint,body);
        // Works on a copy so the installation fields are added only to the sent body and never to
        // the caller's JSONObject.
        JSONObject outgoing=new JSONObject(body.toString());
        if("reteste_redeem.php".equals(endpoint)){
            addInstallationIdentity(appContext(),outgoing);
        }
        if("reteste_renew_link.php".equals(endpoint)){
            addInstallationProof(appContext(),outgoing,"renew_link");
        }
        byte[] out=outgoing.toString().getBytes(StandardCharsets.UTF_8);
        return request(endpoint,"POST",out);
    }
    /**
     * Passes a null body, so request sends no Content-Type and writes nothing.
     */
    public static JSONObject get(String endpoint)throws Exception{return request(endpoint,"GET",null);}

    public static String deviceProfile(Context c){
        // Detecta TV pelo tipo de uiMode.
        Configuration configuration=c.getResources().getConfiguration();
        // Only the type bits of uiMode are compared, so any non-television type, such as car or
        // watch, gives "mobile".
        return (configuration.uiMode&Configuration.UI_MODE_TYPE_MASK)==Configuration.UI_MODE_TYPE_TELEVISION?"tv":"mobile";
    }

    public static JSONObject catalog(Context c)throws Exception{
        return get("reteste_catalog.php?device="+deviceProfile(c));
    }

    /**
     * Accepts only a signed envelope of the form {"payload": Base64, "signature": Base64}; the
     * returned object is parsed from the verified payload bytes, and other envelope fields are
     * ignored.
     */
    private static JSONObject request(String endpoint,String method,byte[] body)throws Exception{
        URL url=new URL(BASE+endpoint);
        if(!"https".equalsIgnoreCase(url.getProtocol())||!"api.service.example".equalsIgnoreCase(url.getHost()))throw new SecurityException("Servidor nao autorizado");
        HttpURLConnection c=(HttpURLConnection)url.openConnection();
        // Redirects are returned as-is instead of followed, so a redirect can never move the
        // request to a host the check above did not see.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestMethod(method);
        c.setRequestProperty("Accept","application/json");
        c.setRequestProperty("User-Agent","reTeste/5 Android");
        if(body!=null){c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json; charset=utf-8");OutputStream os=c.getOutputStream();os.write(body);os.close();}
        // Error statuses are still read and must carry a valid signed envelope; an unsigned error
        // body ends in JSONException or SecurityException, not in a status code.
        InputStream in=c.getResponseCode()>=400?c.getErrorStream():c.getInputStream();
        if(in==null)throw new IOException("Resposta vazia");
        // Caps the body at 1 MiB (1048576 bytes).
        byte[] bytes=readAll(in,1024*1024);
        JSONObject env=new JSONObject(new String(bytes,StandardCharsets.UTF_8));
        byte[] payload=Base64.decode(env.getString("payload"),Base64.DEFAULT);
        byte[] sig=Base64.decode(env.getString("signature"),Base64.DEFAULT);
        KeyFactory kf=KeyFactory.getInstance("RSA");
        PublicKey key=kf.generatePublic(new X509EncodedKeySpec(Base64.decode(PUBLIC_KEY,Base64.DEFAULT)));
        java.security.Signature v=java.security.Signature.getInstance("SHA256withRSA");
        v.initVerify(key);
        v.update(payload);
        // The payload is parsed only after this check, so unverified bytes never reach the caller.
        if(!v.verify(sig))throw new SecurityException("Assinatura invalida");
        return new JSONObject(new String(payload,StandardCharsets.UTF_8));
    }

    /**
     * Missing fields fall back to defaults: "", "dated" and 0. checked_elapsed stores
     * elapsedRealtime, the time since boot, next to server_time_ms; that counter restarts on
     * reboot.
     */
    public static void saveLicense(Context c,JSONObject j){
        SharedPreferences p=c.getSharedPreferences(PREFS,Context.MODE_PRIVATE);
        p.edit().putString("client_name",j.optString("client_name","")).putString("access_mode",j.optString("access_mode","dated")).putLong("expires_at_ms",j.optLong("expires_at_ms",0)).putLong("server_time_ms",j.optLong("server_time_ms",0)).putLong("checked_elapsed",SystemClock.elapsedRealtime()).apply();
    }
    /**
     * 0 when no license has been saved.
     */
    public static long expiry(Context c){return c.getSharedPreferences(PREFS,Context.MODE_PRIVATE).getLong("expires_at_ms",0);}
    public static String client(Context c){return c.getSharedPreferences(PREFS,Context.MODE_PRIVATE).getString("client_name","");}
    /**
     * True only when access_mode is exactly "indefinite"; a missing value counts as "dated".
     */
    public static boolean isIndefinite(Context c){return "indefinite".equals(c.getSharedPreferences(PREFS,Context.MODE_PRIVATE).getString("access_mode","dated"));}
    /**
     * Throws once the running total exceeds max, so exactly max bytes are still accepted. The
     * stream is left open for the caller.
     */
    public static byte[] readAll(InputStream in,int max)throws IOException{ByteArrayOutputStream o=new ByteArrayOutputStream();byte[] b=new byte[8192];int n,t=0;while((n=in.read(b))!=-1){t+=n;if(t>max)throw new IOException("Resposta muito grande");o.write(b,0,n);}return o.toByteArray();}
    /**
     * The mask stops negative bytes from sign-extending: -1 becomes 255 and prints "ff", so each
     * byte is always two characters.
     */
    public static String hex(byte[] b){StringBuilder s=new StringBuilder(b.length*2);for(byte x:b)s.append(String.format(Locale.US,"%02x",x&255));return s.toString();}
}
