/*
 * Wraps the reader's "polar" bridge. The reader answers asynchronous requests by running
 * window.polar.<name>Response('<callbackId>', <value>); this wrapper keeps the page's callback
 * functions under those ids and calls them with the value.
 * Every bridge method keeps its name; the native* ones are also given without the prefix, and
 * those that answer later take a callback function in place of the callback id.
 */
(function () {
  var bridge = window.polar;
  if (!bridge || bridge.isWrapper) {
    return;
  }
  var polar = { isWrapper: true };
  var callbacks = {};
  var nextId = 0;

  function register(callback) {
    var id = 'cb' + (++nextId);
    callbacks[id] = callback;
    return id;
  }

  // Returns nothing: a string result would replace the page (javascript: URL).
  function respond(id, value) {
    var callback = callbacks[id];
    delete callbacks[id];
    if (typeof callback === 'function') {
      callback(value);
    }
  }

  function forward(name) {
    return function () {
      return bridge[name].apply(bridge, arguments);
    };
  }

  // The last argument is the callback function; a list of ids or keys may be given as an array.
  function withCallback(name) {
    return function () {
      var args = Array.prototype.slice.call(arguments).map(function (arg) {
        return Array.isArray(arg) ? JSON.stringify(arg) : arg;
      });
      args.push(register(args.pop()));
      bridge[name].apply(bridge, args);
    };
  }

  ['cancelAudio', 'cancelRecording', 'closeBlob', 'delData', 'getPlatform', 'hideButton',
   'highlightButton', 'loadState', 'markTaskAsDone', 'pauseLongAudio', 'playAudio', 'playRecording',
   'recordAssessment', 'recordSelfEvaluationResponse', 'recordingIsImplemented', 'restartBlob',
   'saveLocalText', 'saveState', 'saveSyncedText', 'setCurrentPosition', 'setData',
   'setPositionCount', 'showButton', 'showCaption', 'startRecording', 'stopRecording',
   'supportsCustomTabUrls', 'nativeContinueLongAudio', 'nativePlayLongAudioFrom',
   'nativeReleaseLongAudio'].forEach(function (name) {
    polar[name] = forward(name);
  });

  ['nativeGetData', 'nativeGetQuizScores', 'nativeGetTaskStatuses', 'nativeListData',
   'nativeListTexts', 'nativeLoadTexts', 'nativePrepareLongAudio', 'nativeRecordingIsAvailable',
   'nativeRetrieveSelfEvaluationResponses'].forEach(function (name) {
    polar[name] = withCallback(name);
  });

  // The state comes back as JSON text; anything unreadable counts as invalid.
  polar.nativeQueryLongAudioState = function (token) {
    try {
      return JSON.parse(bridge.nativeQueryLongAudioState(token));
    } catch (e) {
      return { state: 'invalid' };
    }
  };

  ['ContinueLongAudio', 'PlayLongAudioFrom', 'ReleaseLongAudio', 'GetData', 'GetQuizScores',
   'GetTaskStatuses', 'ListData', 'ListTexts', 'LoadTexts', 'PrepareLongAudio',
   'RecordingIsAvailable', 'RetrieveSelfEvaluationResponses',
   'QueryLongAudioState'].forEach(function (name) {
    polar[name.charAt(0).toLowerCase() + name.slice(1)] = polar['native' + name];
  });

  ['getDataResponse', 'getQuizScoresResponse', 'getTaskStatusesResponse', 'listDataResponse',
   'listTextsResponse', 'prepareLongAudioResponse', 'recordingIsAvailableResponse',
   'retrieveSelfEvaluationJS'].forEach(function (name) {
    polar[name] = respond;
  });

  window.polar = polar;
})();
