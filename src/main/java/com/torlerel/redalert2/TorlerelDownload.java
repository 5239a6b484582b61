/*
 * Downloads one file over HTTPS into a destination file, resuming a partial file with Range
 * requests and restarting from scratch when the server's answer shows the file or link no longer
 * matches. A sidecar file named after the destination plus ".url" holds the last working URL and
 * ETag, so a later run can resume from the resolved host rather than the original source. Each
 * pass of the loop in download makes one request, sorts the response by status and headers, then
 * finishes, waits and retries, or throws a Failure. Retries are bounded by separate counters for
 * redirects, expired links, busy servers, server errors, range problems and size changes. The
 * Listener receives progress, events and the connection; Sleeper and the cancellation checks
 * govern every wait.
 */
package com.torlerel.redalert2;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class TorlerelDownload {
        interface Listener {
            /**
             * Defaults report the client as always online and ignore connection, checksum and
             * event notices.
             */
            void progress(String phase,long done,long total,long speed); default boolean online(){return true;} default void connection(HttpURLConnection c){} default void checksum(String s){} default void event(String e,String d){}
        }
        /**
         * Abstracts the pause so callers can replace Thread.sleep.
         */
        interface Sleeper { void sleep(long millis) throws InterruptedException; }
        /**
         * Carries a short code as its message; download rethrows it unchanged instead of retrying,
         * unlike other IOExceptions.
         */
        static final class Failure extends IOException {final String code; Failure(String code){super(code); this.code=code;}}
        /**
         * resumes counts passes that appended at a nonzero offset; finalHost is the host last
         * requested; serverSha is the last valid checksum header, lowercased.
         */
        int resumes; String finalHost="", serverSha=""; final boolean local; final Sleeper sleeper;
        TorlerelDownload(boolean local){this(local,Thread::sleep);}
        TorlerelDownload(boolean local, Sleeper sleeper){this.local=local; this.sleeper=sleeper;}
        /**
         * True only for exactly 64 hex digits, in either case.
         */
        static boolean sha(String s){return s!=null&&s.matches("[a-fA-F0-9]{64}");}
        /**
         * Reads Retry-After as seconds, clamped to 1..60 and returned in milliseconds: "120" gives
         * 60000, "0" gives 1000, and a date or other non-number gives 30000.
         */
        static long retryAfter(String value){ try{return Math.max(1,Math.min(60,Long.parseLong(value.trim())))*1000L;}catch(Exception e){return 30000;}}
        static String header(HttpURLConnection connection,String name){String v=connection.getHeaderField(name); return v==null?"":v.trim();}
        /**
         * Masks http and https URLs and flattens line breaks so an event detail stays on one line.
         */
        static String safe(String value){return value.replaceAll("(?i)https?://[^\\s]+","[url]").replaceAll("[\\r\\n]"," ");}
        /**
         * Cancellation is checked on both sides of the sleep; an interrupt restores the thread's
         * flag and becomes an InterruptedIOException.
         */
        void waitFor(long millis) throws IOException {try{GameDelivery.checkCancelled(); sleeper.sleep(millis); GameDelivery.checkCancelled();}catch(InterruptedException e){Thread.currentThread().interrupt(); throw new InterruptedIOException("paused");}}
        URL checked(String value) throws IOException {URL u=new URL(value); boolean cleartextTest=local&&"http".equals(u.getProtocol())&&"127.0.0.1".equals(u.getHost()); if(!"https".equals(u.getProtocol())&&!cleartextTest) throw new Failure("https_required"); if(u.getUserInfo()!=null||u.getHost().isEmpty()) throw new Failure("invalid_url"); if(!local&&(u.getHost().equalsIgnoreCase("localhost")||u.getHost().matches("[0-9.]+")||u.getHost().contains(":"))) throw new Failure("invalid_url"); return u;}
        /**
         * Opening without append empties the file; the sync makes the empty state durable.
         */
        static void truncate(File file)throws IOException{try(FileOutputStream stream=new FileOutputStream(file)){stream.getFD().sync();}}
        static void forget(File file)throws IOException{if(file.exists()&&!file.delete())throw new IOException("Cannot remove download metadata");}
        /**
         * Writes the URL and ETag as two lines to a temporary file, syncs, then renames it over
         * the metadata so a reader sees either the old or the new pair.
         */
        void save(File file,URL url,String etag)throws IOException{File tmp=new File(file+".tmp"); try(FileOutputStream out=new FileOutputStream(tmp)){out.write((url+"\n"+etag+"\n").getBytes(StandardCharsets.UTF_8));out.getFD().sync();} if(!tmp.renameTo(file))throw new IOException("Cannot save download metadata");}
        String detail(URL url,int code,String range,long length,long existing,String etag,int attempt){return safe("host="+url.getHost()+" status="+code+" cr="+range+" len="+length+" existing="+existing+" etag="+etag+" try="+attempt);}

        /**
         * A negative expected means the size is unknown and disables every size check.
         */
        void download(String source,File dest,long expected,GameDelivery.Resolver resolver,Listener ui)throws Exception{
            File meta=new File(dest+".url"); URL current=checked(source), first=current; String etag=""; int redirects=0,statusSteps=0,htmlSteps=0,busy=0,backoff=0,range=0,changed=0;
            // A partial file longer than the expected size cannot be resumed, so it is emptied and
            // its metadata dropped.
            if(dest.length()>expected&&expected>=0){truncate(dest);forget(meta);}
            // Resumes from the remembered URL and ETag only when a partial file exists and the
            // metadata is under 16 KiB; a missing line, bad URL or rejected scheme falls back to
            // the source with no ETag.
            if(meta.isFile()&&meta.length()<16384&&dest.length()>0)try(BufferedReader r=new BufferedReader(new InputStreamReader(new FileInputStream(meta),StandardCharsets.UTF_8))){current=checked(r.readLine());String rememberedEtag=r.readLine();etag=rememberedEtag==null?"":rememberedEtag;}catch(IOException e){forget(meta);current=first;etag="";}
            // Each pass makes one request and either finishes, retries or fails with a Failure code.
            while(true){
                // Redirects are followed by hand so every Location passes checked. Identity
                // encoding keeps response bytes equal to file bytes. If-Range is sent only with a
                // strong ETag, so a changed file arrives as a full 200 instead of a mismatched
                // tail.
                GameDelivery.checkCancelled(); if(!ui.online()){ui.progress("waiting",dest.length(),expected,0);boolean online;do{online=ui.online();waitFor(500);}while(!online);} finalHost=current.getHost(); long copied=dest.length(); HttpURLConnection c=(HttpURLConnection)current.openConnection(); c.setConnectTimeout(30000); c.setReadTimeout(120000); c.setInstanceFollowRedirects(false); c.setRequestProperty("User-Agent","Torlerel-Universal-Loader/2.0"); c.setRequestProperty("X-Requested-With","XMLHttpRequest"); c.setRequestProperty("Accept","application/zip,application/json"); c.setRequestProperty("Accept-Encoding","identity"); c.setRequestProperty("Accept-Language",TorlerelText.effective("",Locale.getDefault().getLanguage())); c.setRequestProperty("Referer",current.getHost().endsWith("yandex.ru")||current.getHost().endsWith("yandex.net")?"https://disk.yandex.ru/":"https://downloads.example/"); c.setRequestProperty("Cache-Control","no-cache"); if(copied>0){c.setRequestProperty("Range","bytes="+copied+"-"); if(!etag.isEmpty()&&!etag.startsWith("W/"))c.setRequestProperty("If-Range",etag);}
                // IOExceptions other than Failure, such as timeouts and resets, are retried after
                // waits of 2 s doubling to a 30 s cap; after more than six, the error is rethrown
                // only while the client reports being online.
                try{ui.connection(c); int code=c.getResponseCode(); String crValue=header(c,"Content-Range"), responseEtag=header(c,"ETag"); long reported=c.getContentLengthLong(); String detail=detail(current,code,crValue,reported,copied,responseEtag,statusSteps); statusSteps++;
                    // Relative locations resolve against the current URL; redirects and JSON
                    // resolver hops share one limit of ten.
                    if(Arrays.asList(301,302,303,307,308).contains(code)){redirects++; if(redirects>10)throw new Failure("redirect_limit"); String location=header(c,"Location"); if(location.isEmpty())throw new Failure("redirect_missing"); current=checked(new URL(current,location).toString()); continue;}
                    String type=header(c,"Content-Type").toLowerCase(Locale.ROOT);
                    // An authorization error or an HTML page means the link expired: the chain
                    // restarts from the source URL, and a fourth occurrence fails.
                    if((code==401||code==403)||((code==200||code==206)&&(type.contains("text/html")||type.contains("application/xhtml")))){ui.event(code==401||code==403?"HTTP "+code:"link_expired_html",detail);htmlSteps++;if(htmlSteps>3)throw new Failure("link_expired");forget(meta);current=first;redirects=0;etag="";waitFor(2000);continue;}
                    // Only three consecutive busy answers count as one restart from the source,
                    // sharing htmlSteps with expired links.
                    if(code==429||code==503){String eventName=code==503?"resume_denied_503":"http_429";ui.event(eventName,detail);waitFor(retryAfter(header(c,"Retry-After")));busy++;if(busy>=3){htmlSteps++;if(htmlSteps>3)throw new Failure("server_busy");forget(meta);current=first;redirects=0;busy=0;etag="";}continue;}
                    busy=0;
                    // backoff is shared with connection errors. Waits run 2, 4, 8, 16, then 30 and
                    // 30 seconds; the seventh error fails.
                    if(code>=500){ui.event("HTTP "+code,detail);if(backoff>=6)throw new Failure("HTTP "+code);backoff++;waitFor(Math.min(30000,2000L<<(backoff-1)));continue;}
                    String eventName=null;
                    if(code==416){Matcher m=Pattern.compile("bytes \\*/(\\d+)").matcher(crValue);if((expected>=0&&copied==expected)||(m.matches()&&copied==Long.parseLong(m.group(1)))){return;}else{ui.event("http_416_restart",detail);if(++range>4)throw new Failure("range_mismatch");truncate(dest);forget(meta);etag="";continue;}}
                    else if(code==200||code==206){
                        // A JSON answer is a resolver page that names the real download URL.
                        if(type.contains("json")){redirects++;if(redirects>10)throw new Failure("redirect_limit");ByteArrayOutputStream body=new ByteArrayOutputStream();try(InputStream in=c.getInputStream()){byte[] b=new byte[4096];int n;while((n=in.read(b))!=-1){if(body.size()+n>65536)throw new Failure("invalid_resolver");body.write(b,0,n);}}String target;try{target=resolver.parse(new String(body.toByteArray(),StandardCharsets.UTF_8));}catch(IOException e){throw new Failure(e.getMessage());}current=checked(new URL(current,target).toString());continue;}
                        // A 206 is accepted only if its Content-Range starts at 0 or at the
                        // partial length and ends inside the total, and its Content-Length matches
                        // the span. Example: 1000 bytes held, "bytes 1000-4999/5000" with length
                        // 4000 passes and reported becomes 5000. On a mismatch, every second one
                        // empties the file and the fourth fails.
                        String digest=header(c,"X-Checksum-Sha256"); if(sha(digest))ui.checksum(serverSha=digest.toLowerCase(Locale.ROOT)); long start=0,end=expected-1;if(code==206){eventName="range_mismatch";Matcher m=Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(crValue);if(m.matches()){start=Long.parseLong(m.group(1));end=Long.parseLong(m.group(2));long rangeTotal=Long.parseLong(m.group(3));if(end>=start&&end<rangeTotal&&(start==0||start==copied))eventName=reported<0||reported==end-start+1?null:"range_len_mismatch";reported=rangeTotal;}}if(eventName!=null){ui.event(eventName,detail);if(++range>=4)throw new Failure(eventName);if(range%2==0){truncate(dest);forget(meta);etag="";}continue;}
                        // A total size unlike the expected one means the remote file changed; the
                        // download restarts empty from the source, failing on the fourth change.
                        if(expected>=0&&reported>=0&&reported!=expected){ui.event("file_changed",detail);if(++changed>3)throw new Failure("file_changed");truncate(dest);forget(meta);current=first;redirects=0;etag="";waitFor(2000);continue;}
                        // With start at 0 the body overwrites the file instead of appending. A
                        // resumed 206 whose ETag differs from the remembered one forces a restart.
                        if(code==200){if(copied>0)ui.event("if_range_full_restart",detail);start=0;}else if(start==0&&copied>0){ui.event("if_range_full_restart",detail);}else if(copied>0&&!etag.isEmpty()&&!responseEtag.isEmpty()&&!etag.equals(responseEtag)){ui.event("file_changed",detail);if(++changed>3)throw new Failure("file_changed");truncate(dest);forget(meta);current=first;redirects=0;etag="";continue;}
                        // A body starting with '<' at byte 0 is an HTML page instead of the
                        // archive; a resumed part may start with any byte.
                        try(PushbackInputStream in=new PushbackInputStream(new BufferedInputStream(c.getInputStream()),1)){int firstByte=in.read();if(firstByte=='<'&&start==0){ui.event("unexpected_html",detail);htmlSteps++;if(htmlSteps>3)throw new Failure("link_expired");forget(meta);current=first;etag="";redirects=0;waitFor(2000);continue;}if(firstByte>=0)in.unread(firstByte);etag=responseEtag;save(meta,current,responseEtag);finalHost=current.getHost();if(start>0)resumes++;byte[] b=new byte[262144];long lastTime=System.nanoTime();try(FileOutputStream out=new FileOutputStream(dest,start>0)){long total=start;long lastBytes=total;int n;while((n=in.read(b))!=-1){GameDelivery.checkCancelled();if((expected>=0&&total+n>expected)||(code==206&&total+n>end+1))throw new Failure("range_len_mismatch");out.write(b,0,n);total+=n;long now=System.nanoTime();if(now-lastTime>250000000L){long speed=(long)((total-lastBytes)*1000000000d/(now-lastTime));ui.progress("download",total,expected,speed);lastBytes=total;lastTime=now;}}out.getFD().sync();if(expected>=0&&total!=expected){ui.event("connection_lost",detail);throw new EOFException("connection_lost");}ui.progress("download",total,expected,0);}}
                        // Reached after the body has been written, appended from start when start
                        // is positive. Bytes beyond the expected size or the range end fail the
                        // pass, and progress is reported every 250 ms. A body shorter than
                        // expected raises EOFException, which the retry path turns into a resume
                        // from the new file length.
                        return;
                    }
                    else{ui.event("HTTP "+code,detail);throw new Failure("HTTP "+code);}
                }catch(Failure f){throw f;}catch(IOException e){GameDelivery.checkCancelled();ui.event("connection_lost","host="+current.getHost()+" cause="+e.getClass().getSimpleName()+" existing="+dest.length());ui.progress("waiting",dest.length(),expected,0);backoff++;if(backoff>6&&ui.online())throw e;waitFor(Math.min(30000L,2000L<<Math.min(4,backoff-1)));continue;}finally{ui.connection(null);c.disconnect();}
            }
        }
    }
