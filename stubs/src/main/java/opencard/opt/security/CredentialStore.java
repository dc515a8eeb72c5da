/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.opt.security;

/**
 * Holds the credentials for the applications of one card
 */
public abstract class CredentialStore {
}
