package org.dradavia.datatransfer;

/**
 * A column of a {@link ValueSet.Definition}: its name and the unique URI for that name.
 *
 * @param name The name of the column.
 * @param uri The URI unique to that name.
 */
public record Column(String name, String uri)
{
}
