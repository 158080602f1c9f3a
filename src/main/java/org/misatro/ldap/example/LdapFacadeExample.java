/*
 * Command-line demo. It loads the facade factory from the ldap-context.xml Spring context and
 * prints the entry named by the first argument, with its direct children, through the root facade.
 * When a second DN is given, it repeats the same print through that user's facade.
 */
package org.misatro.ldap.example;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;

import org.misatro.ldap.core.ILdapFacade;
import org.misatro.ldap.core.ILdapFacadeFactory;
import org.misatro.ldap.objects.IELdapAttribute;
import org.misatro.ldap.objects.IELdapEntry;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Example caller: prints the entry at the first argument and its children as the configured bind
 * DN, then, when a second DN is given, as that user.
 */
public class LdapFacadeExample {

  public static void main(String[] args) {
    ILdapFacadeFactory factory = (ILdapFacadeFactory) new ClassPathXmlApplicationContext(
        "ldap-context.xml").getBean("ldapFacadeFactory");
    try {
      LdapName dn = new LdapName(args[0]);
      System.out.println("As the bind DN:");
      print(factory.getRootFacade(), dn);
      if (args.length > 1) {
        // Parsed first, so a malformed second DN ends in the InvalidNameException message before
        // any user facade is made.
        System.out.println("As " + new LdapName(args[1]) + ":");
        print(factory.getUserFacade(args[1]), dn);
      }
    } catch (InvalidNameException e) {
      System.out.println(e.getMessage());
    }
  }

  private static void print(ILdapFacade facade, LdapName dn) {
    IELdapEntry entry = facade.lookup(dn);
    if (entry == null) {
      System.out.println("No entry " + dn);
      return;
    }
    print(entry);
    // objectClass=* matches every child one level down.
    for (IELdapEntry child : facade.searchOneLevelScope(dn, "(objectClass=*)")) {
      print(child);
    }
  }

  private static void print(IELdapEntry entry) {
    System.out.println("dn: " + entry.getDn());
    for (IELdapAttribute attribute : entry.getAttributes()) {
      System.out.println("  " + attribute);
    }
  }
}
