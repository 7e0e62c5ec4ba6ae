package com.pelvevio.soumari;

/**
 * Generated class used by Hilt to collect the top level component dependencies of the
 * {@link SoumariApplication} application.
 *
 * <p>Not intended for public use.
 */
public final class SoumariApplication_ComponentTreeDeps {
}
