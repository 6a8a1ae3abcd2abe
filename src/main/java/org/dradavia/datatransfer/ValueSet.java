package org.dradavia.datatransfer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.dradavia.core.oal.DOFInterfaceID;
import org.dradavia.core.oal.DOFValue;
import org.dradavia.core.oal.value.DOFBlob;

/**
 * The values of a table: its {@link Definition} (a schema URI and ordered columns) and its {@link Row}s (one value a column).
 * <p>
 * Both cross the network as bytes. The interface ID passed in names the encoding; the one encoding there is writes with java.io's Data streams.
 */
public final class ValueSet
{
   private ValueSet()
   {
   }

   /**
    * The schema URI of a table and its columns in order.
    */
   public static final class Definition
   {
      private final String schema;
      private final List<Column> columns;

      private Definition(String schema, List<Column> columns)
      {
         this.schema = schema;
         this.columns = columns;
      }

      public String getSchema()
      {
         return schema;
      }

      public List<Column> getColumns()
      {
         return columns;
      }

      /**
       * @param iid The interface ID naming the encoding.
       * @return This definition as bytes, as {@link Builder#loadTransferBytes(DOFInterfaceID, byte[])} reads them.
       */
      public byte[] getTransferBytes(DOFInterfaceID iid)
      {
         // Layout: the schema, the column count as a 4-byte int, then the name and uri of each
         // column. Each string is written as writeUTF's 2-byte length followed by modified UTF-8.
         // A null string throws NullPointerException. A string over 65535 encoded bytes throws
         // UTFDataFormatException, which write rethrows unchecked.
         return write(out -> {
            out.writeUTF(schema);
            out.writeInt(columns.size());
            for(Column column : columns)
            {
               out.writeUTF(column.name());
               out.writeUTF(column.uri());
            }
         });
      }

      @Override
      public boolean equals(Object other)
      {
         // The schema is compared null-safely because the builder leaves it null until set. Column
         // order counts.
         return other instanceof Definition that && Objects.equals(that.schema, schema) && that.columns.equals(columns);
      }

      @Override
      public int hashCode()
      {
         return Objects.hash(schema, columns);
      }

      @Override
      public String toString()
      {
         return schema + " " + columns;
      }

      public static final class Builder
      {
         private String schema;
         private final List<Column> columns = new ArrayList<>();

         public Builder setSchema(String schema)
         {
            this.schema = schema;
            return this;
         }

         public Builder addColumn(Column column)
         {
            columns.add(column);
            return this;
         }

         /**
          * Reads the schema and columns from bytes that {@link Definition#getTransferBytes(DOFInterfaceID)} wrote.
          *
          * @param iid The interface ID naming the encoding.
          * @param bytes The bytes.
          * @return This builder.
          * @throws IOException If the bytes do not hold a definition.
          */
         public Builder loadTransferBytes(DOFInterfaceID iid, byte[] bytes) throws IOException
         {
            // The schema read here replaces any set before, and columns read here follow any added
            // before. A count of zero or less reads no columns. Bytes that end early throw
            // EOFException.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
            schema = in.readUTF();
            for(int count = in.readInt(); count > 0; count--)
            {
               // Java evaluates arguments left to right, so the name is read before the uri, as
               // they were written.
               columns.add(new Column(in.readUTF(), in.readUTF()));
            }
            return this;
         }

         public Definition build()
         {
            // The copy keeps the definition unchanged by later builder calls. List.copyOf throws
            // NullPointerException on a null column.
            return new Definition(schema, List.copyOf(columns));
         }
      }
   }

   /**
    * One row of a table: a value for each column of its definition.
    */
   public static final class Row
   {
      private final Definition definition;
      private final List<String> values;

      private Row(Definition definition, List<String> values)
      {
         this.definition = definition;
         this.values = values;
      }

      public Definition getDefinition()
      {
         return definition;
      }

      public String getValue(int index)
      {
         return values.get(index);
      }

      /**
       * @param iid The interface ID naming the encoding.
       * @return The values of this row as a value to send, as {@link Builder#Builder(Definition, DOFInterfaceID, DOFValue)} reads it.
       */
      public DOFValue getSnapshot(DOFInterfaceID iid)
      {
         // Layout: the value count as a 4-byte int, then each value as writeUTF writes it. build
         // lets no null value in, so writeUTF never gets one here.
         return new DOFBlob(write(out -> {
            out.writeInt(values.size());
            for(String value : values)
            {
               out.writeUTF(value);
            }
         }));
      }

      @Override
      public boolean equals(Object other)
      {
         // Rows with equal values under unequal definitions are not equal.
         return other instanceof Row that && that.definition.equals(definition) && that.values.equals(values);
      }

      @Override
      public int hashCode()
      {
         return Objects.hash(definition, values);
      }

      @Override
      public String toString()
      {
         return values.toString();
      }

      public static final class Builder
      {
         private final Definition definition;
         private final List<String> values = new ArrayList<>();

         public Builder(Definition definition)
         {
            this.definition = definition;
         }

         /**
          * Reads the values of a row of the definition from a value that {@link Row#getSnapshot(DOFInterfaceID)} made.
          *
          * @param definition The definition of the row.
          * @param iid The interface ID naming the encoding.
          * @param snapshot The value.
          * @throws IOException If the value does not hold a row.
          */
         public Builder(Definition definition, DOFInterfaceID iid, DOFValue snapshot) throws IOException
         {
            this(definition);
            // A snapshot that is not a DOFBlob throws ClassCastException. The value count is not
            // checked against the columns here; build checks it.
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(((DOFBlob) snapshot).get()));
            for(int count = in.readInt(); count > 0; count--)
            {
               values.add(in.readUTF());
            }
         }

         public Builder add(String value)
         {
            values.add(value);
            return this;
         }

         /**
          * @return The row.
          * @throws IllegalStateException If the number of values differs from the number of columns of the definition.
          */
         public Row build()
         {
            // For example, one value for a two-column definition throws "1 values for 2 columns".
            if(values.size() != definition.getColumns().size())
               throw new IllegalStateException(values.size() + " values for " + definition.getColumns().size() + " columns");
            return new Row(definition, List.copyOf(values));
         }
      }
   }

   private interface Writer
   {
      void write(DataOutputStream out) throws IOException;
   }

   private static byte[] write(Writer writer)
   {
      // DataOutputStream keeps no buffer, so every byte is in the array without a flush.
      // ByteArrayOutputStream never throws, so an IOException comes from the writer, for example a
      // string too long for writeUTF.
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try
      {
         writer.write(new DataOutputStream(bytes));
      }
      catch(IOException e)
      {
         throw new UncheckedIOException(e);
      }
      return bytes.toByteArray();
   }
}
