/*
 * Checks over MockMvc that the PWA manifest icon endpoints choose their status, content type,
 * security headers and caching headers from what a mocked PwaManifestService returns. Each test
 * stubs the service, performs one GET and checks the response. The large-icon tests share a stub
 * helper that makes 42 the current file id and 900 the ETag value. Before each test, a fresh
 * MockMvc is built with the security chain's filters added.
 */
package io.melbetro.pwa.rest;

import static org.mockito.Mockito.when;
import static org.springframework.http.HttpHeaders.CACHE_CONTROL;
import static org.springframework.http.HttpHeaders.CONTENT_TYPE;
import static org.springframework.http.HttpHeaders.ETAG;
import static org.springframework.http.HttpHeaders.EXPIRES;
import static org.springframework.http.HttpHeaders.IF_NONE_MATCH;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.header;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import io.melbetro.pwa.model.ManifestIcon;
import io.melbetro.pwa.service.PwaManifestService;
import io.melbetro.spring.web.security.PortalAuthenticationManager;
import io.melbetro.spring.web.security.WebSecurityConfiguration;

import jakarta.servlet.Filter;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.mockito.junit.jupiter.MockitoExtension;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureMockMvc;
import org.springframework.boot.webmvc.test.autoconfigure.AutoConfigureWebMvc;
import org.springframework.security.web.SecurityFilterChain;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.bean.override.mockito.MockitoBean;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.ResultActions;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.WebApplicationContext;

/**
 * Starts only the controller and the authentication manager, with WebSecurityConfiguration
 * supplying the SecurityFilterChain. The auto-configured MockMvc gets no filters.
 */
@SpringBootTest(classes = { PwaManifestRest.class, PortalAuthenticationManager.class })
@ContextConfiguration(classes = WebSecurityConfiguration.class)
@AutoConfigureWebMvc
@AutoConfigureMockMvc(addFilters = false)
@ExtendWith(MockitoExtension.class)
public class PwaManifestRestTest {

  // The %s takes a file id. A request counts as current only when this id equals the id stubbed on
  // the unsized large icon.
  private static final String       ICON_PATH     = "/manifest/largeIcon/%s/512.png";

  // Cache-Control expected for responses not tied to the current file: at most 60 seconds.
  private static final String       FALLBACK_CACHE = "max-age=60";

  // PNG signature bytes.
  private static final byte[]       PNG           = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n', 0, 0, 0, 0 };

  // SVG icons may run script, so they are answered with a restrictive
  // Content-Security-Policy.
  private static final byte[]       SVG           =
                                                  "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 1 1\"/>".getBytes(StandardCharsets.UTF_8);

  // Replaces the service bean in the context, so each test's stubs decide what the controller
  // gets. Unstubbed calls get Mockito's default answer.
  @MockitoBean
  private PwaManifestService        pwaManifestService;

  @Autowired
  private SecurityFilterChain       filterChain;

  @Autowired
  private WebApplicationContext     context;

  private MockMvc                   mockMvc;

  @BeforeEach
  void setup() {
    // Adds the chain's filters here by hand, so requests still pass through security filtering
    // even though the auto-configured MockMvc skips filters.
    this.mockMvc = MockMvcBuilders.webAppContextSetup(context)
                                  .addFilters(filterChain.getFilters().toArray(new Filter[] {}))
                                  .build();
  }

  @Test
  void largeIconOfTheCurrentFileIsCachedForGood() throws Exception {
    mockIcons(PNG, 42L);

    ResultActions response = mockMvc.perform(get(ICON_PATH.formatted("42")));

    // The ETag value 900 comes from the sized-icon stub, not from the id in the path. Only the
    // presence of Expires is checked. A PNG gets no Content-Security-Policy.
    response.andExpect(status().isOk())
            .andExpect(header().string(CONTENT_TYPE, "image/png"))
            .andExpect(header().string("X-Content-Type-Options", "nosniff"))
            .andExpect(header().string(ETAG, "\"900\""))
            .andExpect(header().string(CACHE_CONTROL, "max-age=31536000, public"))
            .andExpect(header().exists(EXPIRES))
            .andExpect(header().doesNotExist("Content-Security-Policy"));
  }

  @Test
  void largeIconOfAnotherFileIsCachedAMinuteAtMost() throws Exception {
    mockIcons(PNG, 42L);

    // 41 differs from the stubbed current id 42, so the image is still served with 200, but only
    // with the short cache and with neither ETag nor Expires.
    ResultActions response = mockMvc.perform(get(ICON_PATH.formatted("41")));

    response.andExpect(status().isOk())
            .andExpect(header().string(CACHE_CONTROL, FALLBACK_CACHE))
            .andExpect(header().doesNotExist(ETAG))
            .andExpect(header().doesNotExist(EXPIRES));
  }

  @Test
  void largeIconAlreadyKnownIsNotModified() throws Exception {
    mockIcons(PNG, 42L);

    // Sends back the same quoted ETag the full response carries, so the conditional GET matches
    // and no body is sent.
    ResultActions response = mockMvc.perform(get(ICON_PATH.formatted("42")).header(IF_NONE_MATCH, "\"900\""));

    response.andExpect(status().isNotModified());
  }

  @Test
  void svgIconKeepsItsTypeAndRunsNoScript() throws Exception {
    // The stubs match the PNG case except for the bytes, so the type and policy differences follow
    // from the icon data alone.
    mockIcons(SVG, 42L);

    ResultActions response = mockMvc.perform(get(ICON_PATH.formatted("42")));

    response.andExpect(status().isOk())
            .andExpect(header().string(CONTENT_TYPE, "image/svg+xml"))
            .andExpect(header().string("X-Content-Type-Options", "nosniff"))
            .andExpect(header().string("Content-Security-Policy", "default-src 'none'; style-src 'unsafe-inline'"));
  }

  @Test
  void unversionedSmallIconIsCachedAMinuteAtMost() throws Exception {
    // The stub answers only for size 72x72, so the sizes query parameter must match it exactly.
    when(pwaManifestService.getSmallIcon("72x72")).thenReturn(new ManifestIcon(null, 12L, PNG, 1L, 7L));

    // This path carries no file id, so the response cannot be tied to the current file and falls
    // back to the short cache without an ETag.
    ResultActions response = mockMvc.perform(get("/manifest/smallIcon?sizes=72x72"));

    response.andExpect(status().isOk())
            .andExpect(header().string(CACHE_CONTROL, FALLBACK_CACHE))
            .andExpect(header().string("X-Content-Type-Options", "nosniff"))
            .andExpect(header().doesNotExist(ETAG))
            .andExpect(content().bytes(PNG));
  }

  @Test
  void monochromeIconIsNotFoundWithoutIcon() throws Exception {
    // Nothing is stubbed, so the service mock returns Mockito's default and the controller answers
    // 404.
    ResultActions response = mockMvc.perform(get("/manifest/monochromeIcon"));

    response.andExpect(status().isNotFound());
  }

  // Both icons carry the same bytes, and the byte count is passed as data.length, so the stubs
  // stay consistent for PNG and SVG.
  private void mockIcons(byte[] data, long sourceFileId) {
    // The sized icon gives the ETag, the unsized one the current source file id
    when(pwaManifestService.getLargeIcon("512x512")).thenReturn(new ManifestIcon(null, data.length, data, 1L, 900L));
    when(pwaManifestService.getLargeIcon()).thenReturn(new ManifestIcon(null, data.length, data, 1L, sourceFileId));
  }

}
