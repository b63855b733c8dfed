/*
 * Boots Spring, which scans this package and below and so picks up the icon endpoints and security
 * setup.
 */
package io.melbetro;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class PwaApplication {

  public static void main(String[] args) {
    SpringApplication.run(PwaApplication.class, args);
  }

}
