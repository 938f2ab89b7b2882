/*
 * Outcome of a service command, as ServiceResult and ServiceHandler report it.
 */
package jp.co.evnonix.debonair;

public enum ServiceStatus {
  RUNNING,
  STOPPED,
  EXCEPTION,
  UNKNOWN
}
