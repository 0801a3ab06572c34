/*
 * Stand-in for the host platform's AfterBuildQueryParemeterEventArgs: a conversion event that the stand-in's rules give
 * nothing to change.
 */
package kd.bos.entity.botp.plugin.args;

public class AfterBuildQueryParemeterEventArgs {
}
