// In-memory stand-in for the DOF stack (not the real DOF): just enough for this library to run and be tested in one JVM.
package org.dradavia.core.oal;

import java.util.HashSet;
import java.util.Set;

/**
 * Which provided objects and interfaces a query or subscription is about: those whose object id is one of its filters and whose interface id is one of its
 * restrictions (any, where it has none).
 */
public class DOFQuery
{
   private final Set<DOFObjectID> filters;
   private final Set<DOFInterfaceID> restrictions;

   private DOFQuery(Set<DOFObjectID> filters, Set<DOFInterfaceID> restrictions)
   {
      this.filters = filters;
      this.restrictions = restrictions;
   }

   boolean matches(DOFObjectID oid, DOFInterfaceID iid)
   {
      return (filters.isEmpty() || filters.contains(oid)) && (restrictions.isEmpty() || restrictions.contains(iid));
   }

   public static class Builder
   {
      private final Set<DOFObjectID> filters = new HashSet<>();
      private final Set<DOFInterfaceID> restrictions = new HashSet<>();

      public Builder addFilter(DOFObjectID oid)
      {
         filters.add(oid);
         return this;
      }

      public Builder addRestriction(DOFInterfaceID iid)
      {
         restrictions.add(iid);
         return this;
      }

      public DOFQuery build()
      {
         return new DOFQuery(Set.copyOf(filters), Set.copyOf(restrictions));
      }
   }
}
