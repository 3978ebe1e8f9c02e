/*
 * Returns the same version payload at both GET /info and the root path. Each request builds a new
 * Version object, and cross-origin calls are allowed from any origin with any headers.
 */
package bj.asin.bjeTokenDriver.web;

import bj.asin.bjeTokenDriver.payload.Version;

import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("")
@CrossOrigin(origins = "*", allowedHeaders = "*")
public class InfoController {

    @GetMapping("info")
    public Version getInfo() {
        return new Version();
    }

    @GetMapping("")
    public Version getRoot() {
        return new Version();
    }
}
