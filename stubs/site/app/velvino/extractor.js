// Stand-in for the remote extractor script of the app's site
// (https://scripts.example/app/velvino/extractor.js). The real one carries extraction rules for
// particular sites; this one carries none, so velvino.js alone finds a page's videos.
