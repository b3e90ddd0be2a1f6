/*
 * Supplies the choices for a PBE encryption algorithm field as a Mule SDK value provider. resolve
 * merges the constants of two enums into one set, storing each constant name as the value.
 */
package com.garletia.modules.cryptography.internal.jce.provider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.mule.sdk.api.values.Value;
import org.mule.sdk.api.values.ValueBuilder;
import org.mule.sdk.api.values.ValueProvider;

public class PbeEncryptionAlgorithmValueProvider implements ValueProvider{

    static final String ID = "PbeAlgorithmValueProvider";

    @Override
    public Set<Value> resolve() {
        Set<Value> values = new HashSet<>();
        Arrays.stream(JceEncryptionPbeAlgorithm.class.getEnumConstants()).forEach(algorithm -> {
            Value value = ValueBuilder.newValue(algorithm.name()).withDisplayName(algorithm.name()).build();
            values.add(value);
        });
        Arrays.stream(JceEncryptionPbeFIPSAlgorithm.class.getEnumConstants()).forEach(algorithm -> {
            // Only the label gets the FIPS suffix; the stored value stays the bare name, such as
            // PBKDF2withHmacSHA256__AES256__CBC__PKCS5Padding.
            Value value = ValueBuilder.newValue(algorithm.name()).withDisplayName(algorithm.name() + " (FIPS)").build();
            values.add(value);
        });
        return values;
    }

    @Override
    public String getId() {
        return ID;
    }
}
