/*
 * Serves stored files as downloads over three GET endpoints. Each endpoint builds a relative
 * storage path from its path variables and loads it through StorageService. It returns the file
 * with an attachment disposition and a generic binary content type. A missing file or an I/O
 * failure becomes ResourceNotFoundException. The signed-archive endpoint builds the zip on demand
 * when it does not exist yet.
 */
package bj.asin.bjeTokenDriver.web;

import bj.asin.bjeTokenDriver.exceptions.server.ResourceNotFoundException;
import bj.asin.bjeTokenDriver.exceptions.server.StorageFileNotFoundException;
import bj.asin.bjeTokenDriver.storages.StorageService;

import java.io.IOException;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@CrossOrigin(origins = "*", allowedHeaders = "*")
public class FreeController {

    private final StorageService storageService;

    public FreeController(StorageService storageService) {
        this.storageService = storageService;
    }

    /**
     * The {filename:.+} pattern captures names containing dots whole, for example report.v2.pdf,
     * instead of treating the last part as an extension.
     */
    @RequestMapping(value = "/medias/{type}/{filename:.+}", method= RequestMethod.GET)
    @ResponseBody
    public ResponseEntity getMedia(@PathVariable("type") String type, @PathVariable("filename") String filename) {
        try {
            // For example, type "pdf" and filename "a.pdf" load "pdf/a.pdf".
            Resource resource = this.storageService.loadAsResource(type + "/" + filename);
            HttpHeaders headers = new HttpHeaders();
            // The attachment disposition makes clients save the file under the requested name. The
            // content type is always octet-stream, whatever the file holds.
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"");
            headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM_VALUE);
            // getFile throws IOException when the resource is not backed by a file on disk; that
            // case is handled below like a missing file.
            return new ResponseEntity<>(new FileSystemResource(resource.getFile()), headers, HttpStatus.OK);
        } catch (StorageFileNotFoundException e) {
            e.printStackTrace();
            // Both failure kinds lead to the same not-found exception, so callers cannot tell a
            // missing file from a read error.
            throw new ResourceNotFoundException("file", filename, "resource");
        } catch (IOException e) {
            e.printStackTrace();
            throw new ResourceNotFoundException("file", filename, "resource");
        }
    }

    @RequestMapping(value = "/medias/{type}/{dir}/{filename:.+}", method= RequestMethod.GET)
    @ResponseBody
    public ResponseEntity getMediaInDir(@PathVariable("type") String type, @PathVariable("dir") String dir, @PathVariable("filename") String filename) {
        try {
            // For example, type "pdf", dir "batch1" and filename "a.pdf" load "pdf/batch1/a.pdf".
            Resource resource = this.storageService.loadAsResource(type + "/" + dir + "/" + filename);
            HttpHeaders headers = new HttpHeaders();
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + filename + "\"");
            headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM_VALUE);
            return new ResponseEntity<>(new FileSystemResource(resource.getFile()), headers, HttpStatus.OK);
        } catch (StorageFileNotFoundException e) {
            e.printStackTrace();
            throw new ResourceNotFoundException("file", filename, "resource");
        } catch (IOException e) {
            e.printStackTrace();
            throw new ResourceNotFoundException("file", filename, "resource");
        }
    }

    @RequestMapping(value = "/medias/sign/{dir}", method= RequestMethod.GET)
    @ResponseBody
    public ResponseEntity getSignedArchive(@PathVariable("dir") String dir) {
        Resource resource = null;

        try {
            // For example, dir "job42" looks for "sign/out/job42.zip".
            resource = this.storageService.loadAsResource("sign/out/"+ dir +".zip");
        } catch (StorageFileNotFoundException e) {
            // The archive is built only when the message is exactly "File not exists"; any other
            // storage failure becomes a not-found response.
            if (e.getMessage().equals("File not exists")) {
                try {
                    // Create the archive from the signed directory
                    resource = this.storageService.zipSignDir(dir);
                } catch (IOException ie) {
                    ie.printStackTrace();
                    throw new ResourceNotFoundException("file", dir, "resource");
                }
            } else {
                e.printStackTrace();
                throw new ResourceNotFoundException("file", dir, "resource");
            }
        }

        try {
            HttpHeaders headers = new HttpHeaders();
            // The download name is always the directory name plus ".zip", whether the archive was
            // found or just built.
            headers.add(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=\"" + dir +".zip\"");
            headers.add(HttpHeaders.CONTENT_TYPE, MediaType.APPLICATION_OCTET_STREAM_VALUE);
            return new ResponseEntity<>(new FileSystemResource(resource.getFile()), headers, HttpStatus.OK);
        } catch (IOException e) {
            // Unlike the branches above, this failure is not printed before being turned into a
            // not-found response.
            throw new ResourceNotFoundException("file", dir, "resource");
        }
    }
}
