/*
 * Starts the full application with MockMvc, pointing the icon settings at files written to a
 * temporary folder before the context starts. The tests check three things: scaling and year-long
 * caching of the large icon at its current id, an SVG served unchanged with its policy, and that
 * paths outside the manifest need a request principal.
 */
package io.melbetro;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.http.HttpHeaders.CACHE_CONTROL;
import static org.springframework.http.HttpHeaders.CONTENT_TYPE;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.CRC32;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;

@SpringBootTest(classes = PwaApplication.class)
@AutoConfigureMockMvc
class PwaApplicationTest {

  /**
   * These bytes begin "<svg" with no XML prolog, so the type guess finds no signature and send's
   * markup check decides.
   */
  private static final byte[] SVG    = "<svg xmlns=\"http://www.w3.org/2000/svg\"/>".getBytes(StandardCharsets.UTF_8);

  /**
   * Static, so the folder already exists when icons registers properties at context startup.
   */
  @TempDir
  static Path                 folder;

  @Autowired
  private MockMvc             mockMvc;

  @DynamicPropertySource
  static void icons(DynamicPropertyRegistry registry) throws Exception {
    Path png = folder.resolve("large.png");
    // A 16×16 RGB PNG, so asking for 512 checks upscaling.
    ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB), "png", png.toFile());
    registry.add("pwa.manifest.largeIcon", png::toString);
    // Files.write returns the path it wrote. monochromeIcon stays unset, so that setting is blank.
    registry.add("pwa.manifest.smallIcon", Files.write(folder.resolve("small.svg"), SVG)::toString);
  }

  @Test
  void largeIconAtTheCurrentSourceIdIsScaledAndCachedForGood() throws Exception {
    // The current source id is the CRC32 of the source file's bytes.
    CRC32 crc = new CRC32();
    // These are the same unscaled bytes the service hashes for the unsized read, so the id in the
    // URL matches.
    crc.update(Files.readAllBytes(folder.resolve("large.png")));

    // The 31536000 here is the controller's YEAR in seconds.
    byte[] body = mockMvc.perform(get("/manifest/largeIcon/%d/512.png".formatted(crc.getValue())))
                         .andExpect(status().isOk())
                         .andExpect(header().string(CONTENT_TYPE, "image/png"))
                         .andExpect(header().string(CACHE_CONTROL, "max-age=31536000, public"))
                         .andReturn().getResponse().getContentAsByteArray();

    // Decoding the body shows a PNG drawn at the requested 512×512 rather than the 16×16 source.
    BufferedImage icon = ImageIO.read(new ByteArrayInputStream(body));
    assertThat(icon.getWidth()).isEqualTo(512);
    assertThat(icon.getHeight()).isEqualTo(512);
  }

  @Test
  void svgSmallIconIsServedUnchanged() throws Exception {
    // sizes is given, but ImageIO cannot read SVG, so the stored bytes come back.
    mockMvc.perform(get("/manifest/smallIcon?sizes=72x72"))
           .andExpect(status().isOk())
           .andExpect(header().string(CONTENT_TYPE, "image/svg+xml"))
           .andExpect(header().string("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'"))
           .andExpect(content().bytes(SVG));
  }

  @Test
  void pathsOutsideTheManifestNeedThePortalsUser() throws Exception {
    // With no principal, anyRequest().authenticated() rejects the request with 403.
    mockMvc.perform(get("/other")).andExpect(status().isForbidden());
    // The container's user passes the chain to an unknown path.
    mockMvc.perform(get("/other").principal(() -> "user"))
           .andExpect(status().isNotFound());
  }

}
