package app.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.ProviderException;
import java.util.Arrays;
import java.util.Objects;

import javax.crypto.KeyGenerator;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;
import com.google.crypto.tink.Aead;
import com.google.crypto.tink.DeterministicAead;
import com.google.crypto.tink.KeyTemplates;
import com.google.crypto.tink.KeysetHandle;
import com.google.crypto.tink.aead.AeadConfig;
import com.google.crypto.tink.daead.DeterministicAeadConfig;
import com.google.crypto.tink.integration.android.AndroidKeysetManager;
import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps the timestamp in an encrypted preferences file. Preference names use AES256-SIV and values
 * use AES256-GCM, and both keysets are wrapped by one keystore master key.
 */
public final class EncryptedTimestampStore implements TimestampStore {

    public final SharedPreferences prefs;

    // Decodes the class's encoded string constants on load; the results are not kept.
    static {
        c6.b_2.a(-108385452985904L);
        c6.b_2.a(-108479942266416L);
        c6.b_2.a(-108462762397232L);
        c6.b_2.a(-108449877495344L);
        c6.b_2.a(-108548661743152L);
        c6.b_2.a(-108535776841264L);
        c6.b_2.a(-108518596972080L);
    }

    public EncryptedTimestampStore(Context context) {
        try {
            Intrinsics.checkNotNullParameter(context, c6.b_2.a(-108625971154480L));
            // alias names the preferences file and both keysets, so changing it leaves previously
            // stored data unreadable.
            String alias = c6.b_2.a(-108707575533104L) + context.getPackageName();
            MasterKey.KeyScheme masterKeyScheme = MasterKey.KeyScheme.AES256_GCM;
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter("_androidx_security_master_key_", "keyAlias");
            Intrinsics.checkNotNullParameter(masterKeyScheme, "keyScheme");
            context.getApplicationContext();
            // Only the scheme at ordinal 0 is accepted; any other scheme throws before any key is
            // generated.
            if (masterKeyScheme.ordinal() != 0) {
                throw new IllegalArgumentException("Unsupported scheme: " + masterKeyScheme);
            }
            // AES-256-GCM master key spec for the Android keystore
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder("_androidx_security_master_key_", 3)
                    .setBlockModes("GCM").setEncryptionPaddings("NoPadding").setKeySize(256).build();
            Objects.requireNonNull(spec, "KeyGenParameterSpec was null after build() check");
            int keySize = MasterKey.DEFAULT_AES_GCM_MASTER_KEY_SIZE;
            // The checks below reject any spec that is not 256-bit, GCM-only, encrypt-and-decrypt
            // and NoPadding.
            if (spec.getKeySize() != 256) {
                throw new IllegalArgumentException(new StringBuilder("invalid key size, want 256 bits got ")
                        .append(spec.getKeySize()).append(" bits").toString());
            }
            if (!Arrays.equals(spec.getBlockModes(), new String[]{"GCM"})) {
                throw new IllegalArgumentException(new StringBuilder("invalid block mode, want GCM got ")
                        .append(Arrays.toString(spec.getBlockModes())).toString());
            }
            // 3 is PURPOSE_ENCRYPT | PURPOSE_DECRYPT (1 | 2).
            if (spec.getPurposes() != 3) {
                throw new IllegalArgumentException(new StringBuilder("invalid purposes mode, want PURPOSE_ENCRYPT | PURPOSE_DECRYPT got ")
                        .append(spec.getPurposes()).toString());
            }
            if (!Arrays.equals(spec.getEncryptionPaddings(), new String[]{"NoPadding"})) {
                throw new IllegalArgumentException(new StringBuilder("invalid padding mode, want NoPadding got ")
                        .append(Arrays.toString(spec.getEncryptionPaddings())).toString());
            }
            // A spec that needs user authentication must allow a validity window of at least one
            // second.
            if (spec.isUserAuthenticationRequired() && spec.getUserAuthenticationValidityDurationSeconds() < 1) {
                throw new IllegalArgumentException("per-operation authentication is not supported (UserAuthenticationValidityDurationSeconds must be >0)");
            }
            String masterKeyAlias = spec.getKeystoreAlias();
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            // The keystore must be loaded before containsAlias or key generation can be used.
            keyStore.load(null);
            // Generate the master key only if the keystore does not hold it yet
            if (!keyStore.containsAlias(masterKeyAlias)) {
                try {
                    KeyGenerator keyGenerator = KeyGenerator.getInstance("AES", "AndroidKeyStore");
                    keyGenerator.init(spec);
                    keyGenerator.generateKey();
                } catch (ProviderException e) {
                    // Provider failures are rewrapped as GeneralSecurityException, and the outer
                    // catch passes that on unchanged.
                    throw new GeneralSecurityException(e.getMessage(), e);
                }
            }
            // The same master key alias backs both the name keyset and the value keyset.
            String keyAlias = spec.getKeystoreAlias();
            EncryptedSharedPreferences.PrefKeyEncryptionScheme prefKeyEncryptionScheme = EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV;
            EncryptedSharedPreferences.PrefValueEncryptionScheme prefValueEncList = EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM;
            Intrinsics.checkNotNullParameter(context, "context");
            Intrinsics.checkNotNullParameter(alias, "fileName");
            Intrinsics.checkNotNullParameter(prefKeyEncryptionScheme, "prefKeyEncryptionScheme");
            Intrinsics.checkNotNullParameter(prefValueEncList, "prefValueEncryptionScheme");
            DeterministicAeadConfig.register();
            AeadConfig.register();
            Context appContext = context.getApplicationContext();
            AndroidKeysetManager.Builder keyBuilder = new AndroidKeysetManager.Builder();
            keyBuilder.withKeyTemplate(KeyTemplates.get(prefKeyEncryptionScheme.name()));
            keyBuilder.withSharedPref(appContext, "__androidx_security_crypto_encrypted_prefs_key_keyset__", alias);
            String keyUri = "android-keystore://" + keyAlias;
            if (!keyUri.startsWith("android-keystore://")) {
                throw new IllegalArgumentException("key URI must start with android-keystore://");
            }
            keyBuilder.withMasterKeyUri(keyUri);
            AndroidKeysetManager keyManager = keyBuilder.build();
            KeysetHandle keyset;
            synchronized (keyManager) {
                keyset = keyManager.getKeysetHandle();
            }
            AndroidKeysetManager.Builder valueBuilder = new AndroidKeysetManager.Builder();
            valueBuilder.withKeyTemplate(KeyTemplates.get(prefValueEncList.name()));
            valueBuilder.withSharedPref(appContext, "__androidx_security_crypto_encrypted_prefs_value_keyset__", alias);
            String valueUri = "android-keystore://" + keyAlias;
            if (!valueUri.startsWith("android-keystore://")) {
                throw new IllegalArgumentException("key URI must start with android-keystore://");
            }
            valueBuilder.withMasterKeyUri(valueUri);
            AndroidKeysetManager valueManager = valueBuilder.build();
            KeysetHandle valueKeyset;
            synchronized (valueManager) {
                valueKeyset = valueManager.getKeysetHandle();
            }
            DeterministicAead keyAead = keyset.getPrimitive(DeterministicAead.class);
            Aead valueAead = valueKeyset.getPrimitive(Aead.class);
            // Mode 0 is Context.MODE_PRIVATE, so the backing file is private to this app.
            SharedPreferences preferences = appContext.getSharedPreferences(alias, 0);
            prefs = EncryptedSharedPreferences.create(alias, keyAlias, appContext, prefKeyEncryptionScheme, prefValueEncList);
        } catch (Throwable throwable) {
            // Any failure, checked or not, escapes the constructor as thrown, so no partly built
            // store is ever returned.
            throw rethrow(throwable);
        }
    }

    @Override
    public void setTimestamp(long value) {
        // apply() does not wait for the write to reach storage and reports no failure.
        this.prefs.edit().putLong(c6.b_2.a(-108647445990960L), value).apply();
    }

    @Override
    public long getTimestamp() {
        // Returns 0 when no timestamp has been stored yet.
        return this.prefs.getLong(c6.b_2.a(-108647445990960L), 0L);
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
