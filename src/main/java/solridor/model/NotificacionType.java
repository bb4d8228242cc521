/*
 * The four kinds a notification can be tagged with, from success through warning.
 */
package solridor.model;

public enum NotificacionType {
   SUCCESS, INFO, ERROR, WARNING
}
