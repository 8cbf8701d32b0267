/*
 * Reversible transform of byte arrays; both directions report failures as
 * GeneralSecurityException.
 */
package com.ixmelor.sdk;

import java.security.GeneralSecurityException;

/**
 * Encrypts and decrypts the stored key entries.
 */
public interface Crypto
{
    byte[] encrypt(byte[] data) throws GeneralSecurityException;

    byte[] decrypt(byte[] data) throws GeneralSecurityException;
}
