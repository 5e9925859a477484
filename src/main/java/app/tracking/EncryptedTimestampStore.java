package app.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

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
            // fileName names the preferences file, which also holds both keysets, so changing it
            // leaves previously stored data unreadable.
            String fileName = c6.b_2.a(-108707575533104L) + context.getPackageName();
            MasterKey.KeyScheme masterKeyScheme = MasterKey.KeyScheme.AES256_GCM;
            // Only AES256_GCM is accepted; any other scheme throws before any key is generated.
            if (masterKeyScheme != MasterKey.KeyScheme.AES256_GCM) {
                throw new IllegalArgumentException("Unsupported scheme: " + masterKeyScheme);
            }
            // AES-256-GCM master key spec for the Android keystore
            KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(MasterKey.DEFAULT_MASTER_KEY_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM).setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(MasterKey.DEFAULT_AES_GCM_MASTER_KEY_SIZE).build();
            Objects.requireNonNull(spec, "KeyGenParameterSpec was null after build() check");
            // The checks below reject any spec that is not 256-bit, GCM-only, encrypt-and-decrypt
            // and NoPadding.
            if (spec.getKeySize() != MasterKey.DEFAULT_AES_GCM_MASTER_KEY_SIZE) {
                throw new IllegalArgumentException(new StringBuilder("invalid key size, want 256 bits got ")
                        .append(spec.getKeySize()).append(" bits").toString());
            }
            if (!Arrays.equals(spec.getBlockModes(), new String[]{KeyProperties.BLOCK_MODE_GCM})) {
                throw new IllegalArgumentException(new StringBuilder("invalid block mode, want GCM got ")
                        .append(Arrays.toString(spec.getBlockModes())).toString());
            }
            if (spec.getPurposes() != (KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)) {
                throw new IllegalArgumentException(new StringBuilder("invalid purposes mode, want PURPOSE_ENCRYPT | PURPOSE_DECRYPT got ")
                        .append(spec.getPurposes()).toString());
            }
            if (!Arrays.equals(spec.getEncryptionPaddings(), new String[]{KeyProperties.ENCRYPTION_PADDING_NONE})) {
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
            EncryptedSharedPreferences.PrefKeyEncryptionScheme prefKeyEncryptionScheme = EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV;
            EncryptedSharedPreferences.PrefValueEncryptionScheme prefValueEncryptionScheme = EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM;
            DeterministicAeadConfig.register();
            AeadConfig.register();
            Context appContext = context.getApplicationContext();
            AndroidKeysetManager.Builder keyBuilder = new AndroidKeysetManager.Builder();
            keyBuilder.withKeyTemplate(KeyTemplates.get(prefKeyEncryptionScheme.name()));
            keyBuilder.withSharedPref(appContext, "__androidx_security_crypto_encrypted_prefs_key_keyset__", fileName);
            String keyUri = "android-keystore://" + masterKeyAlias;
            keyBuilder.withMasterKeyUri(keyUri);
            AndroidKeysetManager keyManager = keyBuilder.build();
            KeysetHandle keyset;
            synchronized (keyManager) {
                keyset = keyManager.getKeysetHandle();
            }
            AndroidKeysetManager.Builder valueBuilder = new AndroidKeysetManager.Builder();
            valueBuilder.withKeyTemplate(KeyTemplates.get(prefValueEncryptionScheme.name()));
            valueBuilder.withSharedPref(appContext, "__androidx_security_crypto_encrypted_prefs_value_keyset__", fileName);
            String valueUri = "android-keystore://" + masterKeyAlias;
            valueBuilder.withMasterKeyUri(valueUri);
            AndroidKeysetManager valueManager = valueBuilder.build();
            KeysetHandle valueKeyset;
            synchronized (valueManager) {
                valueKeyset = valueManager.getKeysetHandle();
            }
            DeterministicAead keyAead = keyset.getPrimitive(DeterministicAead.class);
            Aead valueAead = valueKeyset.getPrimitive(Aead.class);
            SharedPreferences preferences = appContext.getSharedPreferences(fileName, Context.MODE_PRIVATE);
            prefs = EncryptedSharedPreferences.create(fileName, masterKeyAlias, appContext, prefKeyEncryptionScheme, prefValueEncryptionScheme);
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
