/*
 * Serves the example's endpoints over plain text or JSON. Login stores the user parameter in the
 * session under the attribute name read from Config, and the member page reads it back by the same
 * key. The member and admin pages rely on @LoginCheck and @AuthCheck; with ExampleAuthChecker,
 * only a session user of "admin" passes authId "admin". Uploads and deletes pick a FileUploader
 * through uploader(), and the crypto endpoint encrypts and then decrypts one text with each
 * cipher.
 */
package com.lantetra.decaplus.example;

import com.google.gson.Gson;
import com.lantetra.decaplus.annotation.AuthCheck;
import com.lantetra.decaplus.annotation.LoginCheck;
import com.lantetra.decaplus.conf.Config;
import com.lantetra.decaplus.conf.JNDIResourceAccessor;
import com.lantetra.decaplus.mulipart.ExifImageFileFilter;
import com.lantetra.decaplus.mulipart.FileFilter;
import com.lantetra.decaplus.mulipart.FileUploader;
import com.lantetra.decaplus.mulipart.LocalFileUploader;
import com.lantetra.decaplus.mulipart.ResizeImageFileFilter;
import com.lantetra.decaplus.security.AES128;
import com.lantetra.decaplus.security.AES256;
import com.lantetra.decaplus.security.Rijndael256;
import com.lantetra.decaplus.security.SHA256;

import java.util.ArrayList;
import java.util.List;

import javax.naming.NamingException;
import javax.servlet.http.HttpSession;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

/**
 * The example's pages: login, a page for logged-in users, an admin page, uploads and deletes on the three storages,
 * and the crypto helpers keyed from JNDI.
 */
@Controller
public class ExampleController {

    /**
     * Content type shared by every plain-text endpoint here, so that non-ASCII user names and
     * cipher text come back as UTF-8.
     */
    private static final String TEXT = "text/plain;charset=UTF-8";

    @Autowired
    private Config config;

    @Autowired
    private LocalFileUploader localFileUploader;

    @GetMapping(value = "/login", produces = TEXT)
    @ResponseBody
    public String login(@RequestParam String user, HttpSession session) {
        // The name is stored as given, with no password step. Any later request in this session
        // counts as logged in as that user.
        session.setAttribute(config.getString("system.session.userSessionAttrName"), user);
        return "logged in as " + user + "\n";
    }

    @LoginCheck
    @GetMapping(value = "/member", produces = TEXT)
    @ResponseBody
    public String member(HttpSession session) {
        return "member page for " + session.getAttribute(config.getString("system.session.userSessionAttrName")) + "\n";
    }

    /**
     * The admin page needs both checks. With ExampleAuthChecker, a logged-in user such as "bob"
     * holds "member" but not "admin", so only the session user "admin" reaches this method.
     */
    @LoginCheck
    @AuthCheck(authId = "admin")
    @GetMapping(value = "/admin", produces = TEXT)
    @ResponseBody
    public String admin() {
        return "admin page\n";
    }

    /**
     * Only "ftp" and "s3" are looked up in JNDI, for example "s3" gives java:comp/env/uploader/s3.
     * Any other value, including a misspelling, silently falls back to the local uploader bean.
     */
    private FileUploader uploader(String storage) throws NamingException {
        if ("ftp".equals(storage) || "s3".equals(storage)) {
            return JNDIResourceAccessor.getResourceBean("java:comp/env/uploader/" + storage);
        }
        return localFileUploader;
    }

    @PostMapping(value = "/upload", produces = "application/json;charset=UTF-8")
    @ResponseBody
    public String upload(@RequestParam(defaultValue = "local") String storage, @RequestParam MultipartFile file,
            @RequestParam(defaultValue = "example") String path, @RequestParam(defaultValue = "true") boolean rename,
            @RequestParam(defaultValue = "0") int width, @RequestParam(defaultValue = "0") int height,
            @RequestParam(defaultValue = "false") boolean exif) throws Exception {
        // When both are requested, the EXIF filter goes into the list before the resize filter,
        // and the array handed to uploadFile keeps that order.
        List<FileFilter> fileFilters = new ArrayList<FileFilter>();
        if (exif) {
            fileFilters.add(new ExifImageFileFilter());
        }
        // Both defaults are 0, so no resize filter is added unless a size is given. One positive
        // side is enough, for example width=200 with height=0.
        if (width > 0 || height > 0) {
            fileFilters.add(new ResizeImageFileFilter(width, height));
        }
        // Gson turns whatever uploadFile returns into the JSON body, and a newline is appended for
        // terminal clients.
        return new Gson().toJson(uploader(storage).uploadFile(file, path, rename, fileFilters.toArray(new FileFilter[0]))) + "\n";
    }

    @PostMapping(value = "/delete", produces = TEXT)
    @ResponseBody
    public String delete(@RequestParam(defaultValue = "local") String storage, @RequestParam String path) throws Exception {
        uploader(storage).deleteFile(path);
        return "deleted " + path + "\n";
    }

    @GetMapping(value = "/crypto", produces = TEXT)
    @ResponseBody
    public String crypto(@RequestParam String text) throws Exception {
        // Each cipher instance is created in ENCRYPT mode and then switched to DECRYPT before the
        // return expression calls decrypt. That lets one instance encrypt and then decrypt the
        // same text, and the decrypt calls would not work without the mode change.
        AES128 aes128 = new AES128(AES128.ENCRYPT);
        String aes128Text = aes128.encrypt(text);
        aes128.changeCipherMode(AES128.DECRYPT);
        AES256 aes256 = new AES256(AES256.ENCRYPT);
        String aes256Text = aes256.encrypt(text);
        aes256.changeCipherMode(AES256.DECRYPT);
        Rijndael256 rijndael256 = new Rijndael256(Rijndael256.ENCRYPT);
        String rijndael256Text = rijndael256.encrypt(text);
        rijndael256.changeCipherMode(Rijndael256.DECRYPT);

        // SHA256 has no reverse, so only its digest is shown and there is no round trip.
        return "AES128: " + aes128Text + " -> " + aes128.decrypt(aes128Text) + "\n"
                + "AES256: " + aes256Text + " -> " + aes256.decrypt(aes256Text) + "\n"
                + "Rijndael256: " + rijndael256Text + " -> " + rijndael256.decrypt(rijndael256Text) + "\n"
                + "SHA256: " + SHA256.encrypt(text) + "\n";
    }
}
